// Stand-in of the host platform: a column of a list's common filter, with its type, choices and default.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private String type;
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The column as the panel shows it: its type, whether it must be filled, and its choices. */
    @Override
    public String toString() {
        return getFieldName() + " " + type + (mustInput ? " required " : " ") + getComboItems();
    }
}
