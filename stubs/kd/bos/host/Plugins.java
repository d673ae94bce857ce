// Stand-in of the host platform: creates the plug-in classes that the metadata names.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public final class Plugins {
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** The plug-ins a metadata section (or operation) lists under "plugins", in order. */
    public static <T> List<T> createAll(JSONObject section) {
        List<T> list = new ArrayList<>();
        if (section != null && section.getJSONArray("plugins") != null) {
            section.getJSONArray("plugins").toJavaList(String.class).forEach(cls -> list.add(create(cls)));
        }
        return list;
    }
}
