// Stand-in of the host platform: the rows picked in a reference field's picker (the source).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.rows = rows;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    /** Primary keys typed into the field instead of picking; none in this host. */
    public List<Object> getInputValues() {
        return new ArrayList<>();
    }

    /** Texts typed into the field instead of picking; none in this host. */
    public List<String> getInputTexts() {
        return new ArrayList<>();
    }
}
