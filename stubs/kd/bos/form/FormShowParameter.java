// Stand-in of the host platform: what a form is opened with: its id, custom parameters (a JSON
// object), status and close callback.
package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private final Map<String, Object> customParams = new JSONObject();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status;

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * This stub drops the parent page id, which the platform's show parameter keeps.
     */
    public void setParentPageId(String parentPageId) {
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    /** A data entity is passed as its values, as the platform sends parameters through JSON. */
    public void setCustomParam(String key, Object value) {
        customParams.put(key, value instanceof kd.bos.dataentity.entity.DynamicObject
                ? kd.bos.host.Json.plain((kd.bos.dataentity.entity.DynamicObject) value) : value);
    }

    public void setCustomParams(Map<String, Object> params) {
        params.forEach(this::setCustomParam);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
