// Stand-in of the host platform: what a list (or a reference picker) is opened with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    /**
     * Ignored in this stub; on the platform it decides whether the picker lets the user pick more
     * than one row.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    /** The filters of the tree pane of a tree list or picker. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
