package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the references of a formula: each is written {X[value]}, where X is the kind (Q a cell of
 * the declaration, P a parameter, C a constant, R a fetch rule, M a metadata value).
 */
public class ParseUtils {
    public static final Pattern REFERENCE = Pattern.compile("\\{([A-Za-z]+)\\[([^\\[\\]{}]*)\\]\\}");

    /** The references of a formula in order of appearance, each as written: {Q[T#3#F]}. */
    public static List<String> parseformula(String formula) {
        List<String> list = new ArrayList<>();
        Matcher m = REFERENCE.matcher(formula == null ? "" : formula);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** One reference as its kind ("type") and its bracketed value ("value"). */
    public static Map<String, String> parseFormulaZKH(String token) {
        Map<String, String> map = new HashMap<>(2);
        Matcher m = REFERENCE.matcher(token);
        if (m.find()) {
            map.put("type", m.group(1).toUpperCase());
            map.put("value", m.group(2));
        }
        return map;
    }

    public static String getValue(Map<String, String> map) {
        return map.get("value");
    }

    public static String getType(Map<String, String> map) {
        return map.get("type");
    }
}
