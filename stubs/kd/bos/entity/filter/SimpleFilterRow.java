// Stand-in of the host platform: one row of a filter condition: a field path, a compare type
// (see CompareTypeDto) and a value (comma-separated for "in").
package kd.bos.entity.filter;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private String value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return fieldName + " " + CompareTypeDto.operatorOf(compareType) + (value == null ? "" : " " + value);
    }
}
