package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Declaration template types and their names. A template type code starts with the code of its tax
 * (zzs, qysds, yhs, fjsf); it is the id of its tpo_template_type row.
 */
public class TemplateTypeConstant {

    /**
     * Linked maps keep insertion order, so callers iterating them see the order in which the
     * static block adds entries.
     */
    private static final Map<String, String> TYPE_NAME_MAP = new LinkedHashMap<>();

    private static final Map<String, String[]> TAX_TYPE_MAP = new LinkedHashMap<>();

    private static final Map<String, String> NSRTYPE_MAP = new LinkedHashMap<>();

    static {
        // These keys are the declaration types drawback, etrsc and etrscsum that TemplateEnum also
        // lists.
        NSRTYPE_MAP.put("drawback", "免抵退税");
        NSRTYPE_MAP.put("etrsc", "出口退税");
        NSRTYPE_MAP.put("etrscsum", "出口退税汇总");
        TYPE_NAME_MAP.put("zzs_ybnsr", "增值税一般纳税人");
        TYPE_NAME_MAP.put("zzs_xgmnsr", "增值税小规模纳税人");
        TYPE_NAME_MAP.put("qysds_jd", "企业所得税季度预缴");
        TYPE_NAME_MAP.put("qysds_nd", "企业所得税年度申报");
        TYPE_NAME_MAP.put("yhs", "印花税");
        TYPE_NAME_MAP.put("fjsf", "附加税费");
        // Each tax code maps to type codes that begin with it. Every code listed here is also a
        // key of TYPE_NAME_MAP.
        TAX_TYPE_MAP.put("zzs", new String[]{"zzs_ybnsr", "zzs_xgmnsr"});
        TAX_TYPE_MAP.put("qysds", new String[]{"qysds_jd", "qysds_nd"});
        TAX_TYPE_MAP.put("yhs", new String[]{"yhs"});
        TAX_TYPE_MAP.put("fjsf", new String[]{"fjsf"});
    }

    /** Tax code → the template type codes under it. */
    public static Map<String, String[]> getTypeMap() {
        // These are read-only views: callers cannot change the tables, but they share the one
        // static map.
        return Collections.unmodifiableMap(TAX_TYPE_MAP);
    }

    /** Template type code → its name. */
    public static Map<String, String> getMap() {
        return Collections.unmodifiableMap(TYPE_NAME_MAP);
    }

    /** Template type → the name that declaration captions show. */
    public static Map<String, String> getNsrtypemap() {
        return Collections.unmodifiableMap(NSRTYPE_MAP);
    }
}
