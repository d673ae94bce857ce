package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The references of a formula: {X[value]}, where X is the kind (Q cell, P parameter, C constant,
 * R rule, M model).
 */
public class ParseUtils {
    /**
     * The value group is lazy, so it stops at the first "]}". "{Q[a]}+{P[b]}" then yields two
     * references, not one. The kind is letters only.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{([A-Za-z]+)\\[(.*?)\\]\\}");

    /** Every reference of the formula, as written, in order. */
    public static List<String> parseformula(String formula) {
        List<String> list = new ArrayList<>();
        // A null formula is read as empty text, so it yields an empty list.
        Matcher m = REFERENCE.matcher(formula == null ? "" : formula);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** One reference as {type, value}; empty for text that is not a reference. */
    public static Map<String, String> parseFormulaZKH(String reference) {
        Map<String, String> map = new HashMap<>(2);
        Matcher m = REFERENCE.matcher(reference);
        // find, not matches: text around the reference is ignored, and only the first reference is
        // read.
        if (m.find()) {
            map.put("type", m.group(1));
            map.put("value", m.group(2));
        }
        return map;
    }

    /**
     * Null when the map came from text that is not a reference.
     */
    public static String getValue(Map<String, String> reference) {
        return reference.get("value");
    }

    public static String getType(Map<String, String> reference) {
        return reference.get("type");
    }
}
