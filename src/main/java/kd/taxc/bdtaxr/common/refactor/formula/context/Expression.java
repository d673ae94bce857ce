package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.udojava.evalex.AbstractFunction;

/**
 * Evaluates a formula with the EvalEx expression package: + - * / and parentheses, comparisons
 * (= == != <> > >= < <=), && ||, and the functions if(c, a, b), sum(...), abs(x), round(x, n),
 * max(...), min(...). References {X[value]} take their values from the given resolver; a blank or
 * text value counts as 0 in arithmetic, and a formula that is one reference or one "text" gives
 * that value as it is.
 */
final class Expression {
    /**
     * Matches {Letters[inner]} where inner has no brackets or braces. Group 1 drops the braces,
     * e.g. "Q[A#1#2]".
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{([A-Za-z]+\\[[^\\[\\]{}]*\\])\\}");

    /** The value: a BigDecimal, a Boolean (of a comparison or a logical formula) or a String. */
    static Object eval(String formula, Function<String, Object> refs) {
        String text = formula.trim();
        Matcher m = REFERENCE.matcher(text);
        // A lone reference returns the resolver's value as it is, so it may be text or null rather
        // than a number.
        if (m.matches()) {
            return refs.apply(m.group(1));
        }
        // Text in double quotes with no quote inside is returned without its quotes.
        if (text.matches("\"[^\"]*\"")) {
            return text.substring(1, text.length() - 1);
        }
        Map<String, BigDecimal> vars = new HashMap<>();
        StringBuffer expr = new StringBuffer();
        // matches() moved the matcher, so find() must start again from the beginning.
        m.reset();
        while (m.find()) {
            // Each occurrence gets its own variable, repeats included: "{Q[a]}+{Q[a]}" becomes
            // "ref0+ref1".
            String name = "ref" + vars.size();
            vars.put(name, num(refs.apply(m.group(1))));
            m.appendReplacement(expr, name);
        }
        m.appendTail(expr);
        // DECIMAL64 keeps 16 significant digits, rounding half-even.
        com.udojava.evalex.Expression e = new com.udojava.evalex.Expression(expr.toString(), MathContext.DECIMAL64);
        // An argument count of -1 lets SUM take any number of arguments.
        e.addFunction(new AbstractFunction("SUM", -1) {
            @Override
            public BigDecimal eval(List<BigDecimal> parameters) {
                return parameters.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            }
        });
        vars.forEach(e::setVariable);
        BigDecimal v;
        try {
            v = e.eval();
        } catch (ArithmeticException zeroDivision) {
            v = BigDecimal.ZERO;
        }
        // For a comparison or logical formula EvalEx returns 1 or 0. Non-zero becomes true.
        return e.isBoolean() ? (Object) (v.signum() != 0) : v;
    }

    static String asText(Object v) {
        // Example: 2.500 becomes "2.5" and 1E+3 becomes "1000"; null becomes "".
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v == null ? "" : v.toString();
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Thousands separators are dropped: "1,234.50" gives 1234.50. Text that does not parse
        // gives 0.
        String s = v == null ? "" : v.toString().replace(",", "").trim();
        try {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
