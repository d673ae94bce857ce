package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;

/**
 * One field of an entity: its key and its name.
 */
public class EntityField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldId;
    private String fieldName;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
