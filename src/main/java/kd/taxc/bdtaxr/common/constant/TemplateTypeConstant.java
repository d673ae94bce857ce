package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Declaration template types and their names.
 */
public class TemplateTypeConstant {

    private static final Map<String, String> NSRTYPE_MAP = new LinkedHashMap<>();

    static {
        NSRTYPE_MAP.put("drawback", "免抵退税");
        NSRTYPE_MAP.put("etrsc", "出口退税");
        NSRTYPE_MAP.put("etrscsum", "出口退税汇总");
    }

    /** Template type → the name that declaration captions show. */
    public static Map<String, String> getNsrtypemap() {
        return Collections.unmodifiableMap(NSRTYPE_MAP);
    }
}
