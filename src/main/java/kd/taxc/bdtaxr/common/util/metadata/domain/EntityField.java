/*
 * A serializable, behaviour-free description of one entity field. Each property is a plain getter
 * and setter pair with no checks, so the strings stay null and maxLength stays 0 until set.
 */
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;

/**
 * One field of an entity: its key, name, type and column, the entity it belongs to, and how it is shown.
 */
public class EntityField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldId;
    /**
     * DataFormatUtils compares this with "Decimal" and "Text" exactly, case included; any other
     * value leaves a shown value unchanged.
     */
    private String fieldType;
    private String defaultValue;
    /**
     * DataFormatUtils takes the characters after the first dot as the decimal scale: "0.000" has
     * length 5 and its dot at index 1, giving 5 - 1 - 1 = 3 places. A format without a dot, or a
     * null one, gives two places.
     */
    private String formatStr;
    /**
     * For Text fields DataFormatUtils cuts longer values to this many characters; 0, the default,
     * or a negative value means no cut.
     */
    private int maxLength;
    private String fieldName;
    private String columnName;
    private String entityId;
    private String excelFormatter;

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

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The number format of the cell that shows the field in an Excel sheet. */
    public String getExcelFormatter() {
        return excelFormatter;
    }

    public void setExcelFormatter(String excelFormatter) {
        this.excelFormatter = excelFormatter;
    }
}
