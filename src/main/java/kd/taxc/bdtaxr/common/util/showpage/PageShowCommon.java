/*
 * Each public method fills in a show parameter of the right kind, for a bill, a list or a plain
 * form, and hands it to the private show. That method sets the form id, show type, parent page,
 * custom parameters and optional close callback, then asks the parent view to open the page. The
 * parent view must not be null, since its page id is read.
 */
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens pages from a parent view. When a plug-in is given, the page's close callback goes back to
 * that plug-in with the form id as the action id.
 */
public class PageShowCommon {

    /**
     * Opens the bill whose primary key is pkId in the given status; passing a plug-in makes the
     * page's close callback go back to it.
     */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView parent,
                                Map<String, Object> customParams, OperationStatus status, Object plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        show(parameter, showType, formId, parent, customParams, plugin);
    }

    /** Opens a bill in the state a list opens it in. */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView parent,
                                Map<String, Object> customParams, BillOperationStatus status) {
        // The list status is mapped to OperationStatus by constant name, so valueOf throws
        // IllegalArgumentException for a name that OperationStatus lacks. No plug-in is passed, so
        // no close callback is set.
        showBill(showType, formId, pkId, parent, customParams, OperationStatus.valueOf(status.name()), null);
    }

    /** Opens the list of an entity. */
    public static void showBillList(ShowType showType, String entity, IFormView parent, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        // The list opens as the "bos_list" form, with the entity as its bill form id, and without
        // a close callback.
        show(parameter, showType, "bos_list", parent, customParams, null);
    }

    public static void showForm(ShowType showType, String formId, IFormView parent,
                                Map<String, Object> customParams, Object plugin) {
        show(new FormShowParameter(), showType, formId, parent, customParams, plugin);
    }

    private static void show(FormShowParameter parameter, ShowType showType, String formId, IFormView parent,
                             Map<String, Object> customParams, Object plugin) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setParentPageId(parent.getPageId());
        // Null custom parameters are skipped; given ones are added to the parameter's own map,
        // replacing any value under the same key.
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        if (plugin != null) {
            // The action id is the opened form id, so one plug-in that opens several pages can
            // tell their closes apart by it.
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        parent.showForm(parameter);
    }
}
