/*
 * A small dialog that hands a column-member format back to the form that opened it. Pressing OK
 * reads "datatype", "format", "minlength" and "maxlength" from the model into a map. It returns
 * that map to the parent and then closes. Cancel closes the dialog and returns nothing.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BatchEditColMemberPlugin extends AbstractFormPlugin {


    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(KEY_BTNCANCEL,KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().getFormShowParameter().getCustomParams();
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
            // The two keys differ, so at most one branch runs for a click.
            if(KEY_BTNOK.equalsIgnoreCase(key)){
                returnDataToParent();
            }
            if(KEY_BTNCANCEL.equalsIgnoreCase(key)){
                getView().close();
            }
    }
    private void returnDataToParent(){
        Map<String, Object> ret = getConfig();
        // The data must be returned before close, because the parent picks it up in its closed
        // callback.
        this.getView().returnDataToParent(ret); // 返回值
        this.getView().close();
    }
    private Map<String, Object> getConfig() {
        String datatype = (String) this.getModel().getValue("datatype");
        String format = (String) this.getModel().getValue("format");
        // The casts need both length fields to hold whole numbers. An empty value would fail when
        // it is unboxed to int.
        int minlength = (int) this.getModel().getValue("minlength");
        int maxlength = (int) this.getModel().getValue("maxlength");
        Map<String, Object> data = new HashMap<>();
        data.put("datatype", datatype);
        data.put("format", format);
        data.put("minlength",minlength);
        data.put("maxlength",maxlength);
        return data;
    }
}
