// Stand-in of the host platform: builds the parameter of a picker list over an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(entity);
        list.setMultiSelect(multiSelect);
        list.getOpenStyle().setShowType(ShowType.Modal);
        return list;
    }

    /** The same picker; the list style (the third argument) changes nothing here. */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int style) {
        return createShowListForm(entity, multiSelect);
    }
}
