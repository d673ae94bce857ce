/*
 * A serializable holder of one column member's field settings that only stores what its setters
 * receive and checks nothing, so the strings stay null and maxLength stays 0 until set.
 */
package kd.taxc.bdtaxr.business.domain;

import java.io.Serializable;

/**
 * The field type of a column member: data type, default value, format, length and name.
 */
public class MultiEntityField implements Serializable {
    /**
     * Fixed at 1 so that serialized instances stay readable while the field set remains
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String fieldType;
    private String defaultValue;
    private String format;
    /**
     * A primitive int, so an unset length reads as 0 rather than null, and no setter here rejects
     * negative values.
     */
    private int maxLength;
    private String fieldName;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
