/*
 * Handles the OK button of a message-input dialog. It validates the record passed as "pkid" for
 * invalidation or rectification, chosen by "inputType". A returned message is shown as an error
 * and the click is cancelled; otherwise the entered message is passed to the parent view's
 * operation named by inputType, and the dialog closes.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;

public class MultiDeclareMsgInputPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button btn = (Button)evt.getSource();
        if ("btnok".equals(btn.getKey())) {
            // inputType must be supplied; any value other than "invalid" runs the rectify check
            // but is still used as the operation key.
            String inputType = getView().getFormShowParameter().getCustomParam("inputType").toString();
            Object pkid = getView().getFormShowParameter().getCustomParam("pkid");
            String msg = null;
            if ("invalid".equals(inputType)) {
                // pkid must be a Long, or the cast throws.
                msg = MultiDeclareBizBusiness.checkBeforeInvalid((Long)pkid);
            } else {
                msg = MultiDeclareBizBusiness.checkBeforeRectify((Long)pkid);
            }
            if (msg != null) {
                getView().showErrorNotification(msg);
                evt.setCancel(true);
                return;
            }
            // The "type" and "msgInput" variables carry the entered text to the parent operation.
            OperateOption option = OperateOption.create();
            option.setVariableValue("type", "msgInput");
            // The msg field must be non-null, or toString throws.
            String msgIn = getModel().getValue("msg").toString();
            option.setVariableValue("msgInput", msgIn);
            //在父页面执行操作
            getView().getParentView().invokeOperation(inputType, option);
            getView().close();
        }
    }
}
