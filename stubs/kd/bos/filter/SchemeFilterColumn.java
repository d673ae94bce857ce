// Stand-in of the host platform: a column of a list's filter scheme, with the choices of a combo field.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
