/*
 * Maps a declaration type code to its main table metadata name, a list of field names, an optional
 * multilingual caption and a version string. Each static lookup scans the constants in declaration
 * order and uses the first one whose declareType equals the argument. Because equals is called on
 * the constant's value, a null argument simply falls through to the default. Unmatched types get
 * an empty string, a new empty list, or version "2".
 */
package kd.taxc.tpo.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum MainTableMetaMatchEnum {

    /**
     * The three version "2" constants share the same meta and field names and carry no caption, so
     * getCaptionByDeclareType returns an empty string for them.
     */
    DRAWBACK("2","drawback","tcetr_declare_main", Arrays.asList("month", "batchno", "sourcetype"),null),
    ETRSC("2","etrsc","tcetr_declare_main", Arrays.asList("month", "batchno", "sourcetype"),null),
    ETRSCSUM("2","etrscsum","tcetr_declare_main", Arrays.asList("month", "batchno", "sourcetype"),null),
    JZJTTSSQB("3","jzjt_tssqb","tcvat_tssqb_query",new ArrayList<>(),new MultiLangEnumBridge("退税申请表","MainTableMetaMatchEnum_0","taxc-tpo")),
    LDTSTSSQB("3","tcvat_taxrefund","tcvat_tax_refund_apply",new ArrayList<>(),new MultiLangEnumBridge("退税申请表","MainTableMetaMatchEnum_0","taxc-tpo"));



    private String version;

    private String declareType;
    private String meta;
    private List<String> fields;
    private MultiLangEnumBridge caption;
    MainTableMetaMatchEnum(String version, String declareType,String meta, List<String> fields, MultiLangEnumBridge caption) {
        this.version = version;
        this.declareType = declareType;
        this.meta = meta;
        this.fields = fields;
        this.caption = caption;
    }

    public static String getMainTableMetaByDeclareType(String declareType){
        for (MainTableMetaMatchEnum value : MainTableMetaMatchEnum.values()) {
            if(value.getDeclareType().equals(declareType)){
                return value.getMeta();
            }
        }
        return "";
    }

    public static List<String> getFieldsByDeclareType(String declareType){
        for (MainTableMetaMatchEnum value : MainTableMetaMatchEnum.values()) {
            if(value.getDeclareType().equals(declareType)){
                // Returns the constant's own list rather than a copy. For the version "2"
                // constants that list comes from Arrays.asList, so adding or removing elements
                // throws UnsupportedOperationException.
                return value.getFields();
            }
        }
        return new ArrayList<>();
    }

    public static String getCaptionByDeclareType(String declareType){
        for (MainTableMetaMatchEnum value : MainTableMetaMatchEnum.values()) {
            if(value.getDeclareType().equals(declareType)){
                return value.getCaption() == null ? "" : value.getCaption().loadKDString();
            }
        }
        return "";
    }
    public static String getVersionByDeclareType(String declareType){
        for (MainTableMetaMatchEnum value : MainTableMetaMatchEnum.values()) {
            if(value.getDeclareType().equals(declareType)){
                // For example, jzjt_tssqb yields "3", while a type that matches no constant
                // reaches the default below.
                return value.getVersion();
            }
        }
        // 未匹配时默认版本2
        return "2";
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getMeta() {
        return meta;
    }

    public List<String> getFields() {
        return fields;
    }

    public MultiLangEnumBridge getCaption() {
        return caption;
    }

    public String getVersion() {
        return version;
    }
}
