package kd.taxc.bdtaxr.common.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pieces of formula texts: sum(...) expressions and the keys they reference.
 */
public class FormulaUtils {
    private static final Pattern KEY = Pattern.compile("\\{[A-Za-z]+\\[(.*?)\\]\\}");

    /** Whether the formula (without blanks) is one sum(...) expression. */
    public static boolean isSumFormula(String formula) {
        List<String> sums = getSumFormula(formula);
        return sums.size() == 1 && sums.get(0).equals(formula);
    }

    /** Every sum(...) expression of the formula, with its balanced parentheses. */
    public static List<String> getSumFormula(String formula) {
        List<String> list = new ArrayList<>();
        int from = 0;
        while (formula != null && (from = formula.indexOf("sum(", from)) >= 0) {
            int depth = 0;
            for (int i = from + 3; i < formula.length(); i++) {
                depth += formula.charAt(i) == '(' ? 1 : formula.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) {
                    list.add(formula.substring(from, i + 1));
                    break;
                }
            }
            from += 4;
        }
        return list;
    }

    /** The keys referenced in the text, in order. */
    public static List<String> getMatchKeyList(String text) {
        List<String> keys = new ArrayList<>();
        Matcher m = KEY.matcher(text);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }

    /** The first key referenced in the formula; "" when there is none. */
    public static String getMatchKey(String formula) {
        List<String> keys = getMatchKeyList(formula);
        return keys.isEmpty() ? "" : keys.get(0);
    }

    /** The body with its i-th referenced key replaced by the i-th of the given keys. */
    public static StringBuffer getFormulaItem(String body, String[] keys) {
        StringBuffer sb = new StringBuffer();
        Matcher m = KEY.matcher(body);
        int i = 0;
        while (m.find()) {
            String key = i < keys.length && keys[i] != null ? keys[i] : m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replace("[" + m.group(1) + "]", "[" + key + "]")));
            i++;
        }
        m.appendTail(sb);
        return sb;
    }

    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?");
    }
}
