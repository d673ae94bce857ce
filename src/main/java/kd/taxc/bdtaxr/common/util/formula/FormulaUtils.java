package kd.taxc.bdtaxr.common.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;

/**
 * Helpers for the text of formulas: the sum(...) parts and the keys they reference.
 */
public class FormulaUtils {

    public static boolean isSumFormula(String formulaNoBlank) {
        return !getSumFormula(formulaNoBlank).isEmpty();
    }

    /** Every sum(...) part of a formula, with its parentheses balanced, in order. */
    public static List<String> getSumFormula(String formula) {
        List<String> list = new ArrayList<>();
        String lower = formula == null ? "" : formula.toLowerCase();
        int from = 0;
        int start;
        while ((start = lower.indexOf("sum(", from)) >= 0) {
            int depth = 0;
            int end = start + 3;
            for (; end < lower.length(); end++) {
                char c = lower.charAt(end);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                if (depth == 0) {
                    break;
                }
            }
            if (end >= lower.length()) {
                break;
            }
            list.add(formula.substring(start, end + 1));
            from = end + 1;
        }
        return list;
    }

    /** The keys that an expression references, in order. */
    public static List<String> getMatchKeyList(String sumExpr) {
        List<String> keys = new ArrayList<>();
        Matcher m = ParseUtils.REFERENCE.matcher(sumExpr);
        while (m.find()) {
            keys.add(m.group(2));
        }
        return keys;
    }

    /** The body with its n-th referenced key replaced by keys[n]; a missing key counts as 0. */
    public static StringBuffer getFormulaItem(String sumBody, String[] keys) {
        StringBuffer sb = new StringBuffer();
        Matcher m = ParseUtils.REFERENCE.matcher(sumBody);
        int i = 0;
        while (m.find()) {
            String key = i < keys.length ? keys[i] : null;
            m.appendReplacement(sb, Matcher.quoteReplacement(key == null ? "0" : "{" + m.group(1) + "[" + key + "]}"));
            i++;
        }
        m.appendTail(sb);
        return sb;
    }

    /** The key of the first parameter reference {P[...]}, else of the first reference; "" when none. */
    public static String getMatchKey(String formula) {
        Matcher m = ParseUtils.REFERENCE.matcher(formula);
        String first = null;
        while (m.find()) {
            if ("P".equalsIgnoreCase(m.group(1))) {
                return m.group(2);
            }
            first = first == null ? m.group(2) : first;
        }
        return first == null ? "" : first;
    }

    /** A whole number of digits only. */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("\\d+");
    }
}
