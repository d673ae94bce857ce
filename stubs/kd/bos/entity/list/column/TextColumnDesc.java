// Stand-in of the host platform: a text column of a list.
package kd.bos.entity.list.column;

public class TextColumnDesc extends AbstractColumnDesc {
    public TextColumnDesc(String key) {
        super(key);
    }
}
