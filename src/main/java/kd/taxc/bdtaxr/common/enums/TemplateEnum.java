package kd.taxc.bdtaxr.common.enums;

/**
 * The pages of each declaration type: the page that edits a declaration and the page that shows
 * one already declared.
 */
public enum TemplateEnum {
    /**
     * The first three declaration types are the keys of TemplateTypeConstant's NSRTYPE_MAP.
     */
    DRAWBACK("drawback", "tcetr_drawback_declare", "tcetr_drawback_declare_show"),
    ETRSC("etrsc", "tcetr_etrsc_declare", "tcetr_etrsc_declare_show"),
    ETRSCSUM("etrscsum", "tcetr_etrscsum_declare", "tcetr_etrscsum_declare_show"),
    JZJT_TSSQB("jzjt_tssqb", "tcvat_jzjt_tssqb_declare", "tcvat_jzjt_tssqb_declare_show"),
    TCVAT_TAXREFUND("tcvat_taxrefund", "tcvat_taxrefund_declare", "tcvat_taxrefund_declare_show");

    private final String declareType;
    private final String declarePage;
    private final String declareShowPage;

    TemplateEnum(String declareType, String declarePage, String declareShowPage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
    }

    /** The constant of a declaration type; null when there is none. */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum value : values()) {
            // Comparing from the constant's side lets a null declareType fall through to null
            // instead of throwing.
            if (value.declareType.equals(declareType)) {
                return value;
            }
        }
        return null;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }
}
