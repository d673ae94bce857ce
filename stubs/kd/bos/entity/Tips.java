// Stand-in of the host platform: a hint shown beside a field: its type, title and content.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private final String type;
    private final LocaleString title;
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, Object config) {
        this.type = type;
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return type + " " + title + ": " + content;
    }
}
