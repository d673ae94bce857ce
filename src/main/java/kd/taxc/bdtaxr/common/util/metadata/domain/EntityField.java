package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;

/**
 * One field of an entity: its key, name, type and column.
 */
public class EntityField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldId;
    private String fieldName;
    private String fieldType;
    private String columnName;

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

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
}
