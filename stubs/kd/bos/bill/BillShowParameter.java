// Stand-in of the host platform: what a bill form is opened with, with the id of its record, or the
// values a new record starts with (as a tree list presets the parent of a new node).
package kd.bos.bill;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public Map<String, Object> getData() {
        return data;
    }

    /** The parameter itself, as its opener fills it. */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
