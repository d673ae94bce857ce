// Stand-in of the host platform: a column of a list's common filter, with its type, choices and default.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();
    private String type;
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefaultValue(String value) {
        setDefaultValues(Collections.singletonList(value));
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    /** The column as the panel shows it: its type, whether it must be filled, and its choices. */
    @Override
    public String toString() {
        return getFieldName() + " " + type + (mustInput ? " required " : " ") + comboItems;
    }
}
