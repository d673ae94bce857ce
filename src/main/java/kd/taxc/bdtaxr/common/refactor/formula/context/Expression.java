package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Evaluates a formula: numbers, "texts", references {X[value]} (their values come from the given
 * resolver), + - * / and parentheses, comparisons (= == != <> > >= < <=), and/&&, or/||, and the
 * functions if(c, a, b), sum(...), abs(x), round(x, n), max(...), min(...). A blank or unknown
 * reference counts as 0 in arithmetic.
 */
final class Expression {
    private final String text;
    private final Function<String, Object> refs;
    private int pos;

    private Expression(String text, Function<String, Object> refs) {
        this.text = text;
        this.refs = refs;
    }

    /** The value: a BigDecimal, a Boolean or a String. */
    static Object eval(String formula, Function<String, Object> refs) {
        Expression e = new Expression(formula, refs);
        Object v = e.or();
        e.skip();
        if (e.pos < e.text.length()) {
            throw new IllegalArgumentException("unexpected '" + e.text.substring(e.pos) + "' in " + formula);
        }
        return v;
    }

    static String asText(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v == null ? "" : v.toString();
    }

    private Object or() {
        Object v = and();
        while (eat("||") || eatWord("or")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = comparison();
        while (eat("&&") || eatWord("and")) {
            Object r = comparison();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object comparison() {
        Object v = sum();
        for (String op : new String[]{"==", "!=", "<>", ">=", "<=", "=", ">", "<"}) {
            if (eat(op)) {
                Object r = sum();
                int c = v instanceof String || r instanceof String ? asText(v).compareTo(asText(r)) : num(v).compareTo(num(r));
                switch (op) {
                    case "==":
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">=":
                        return c >= 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c < 0;
                }
            }
        }
        return v;
    }

    private Object sum() {
        Object v = term();
        while (true) {
            if (eat("+")) {
                v = num(v).add(num(term()));
            } else if (eat("-")) {
                v = num(v).subtract(num(term()));
            } else {
                return v;
            }
        }
    }

    private Object term() {
        Object v = unary();
        while (true) {
            if (eat("*")) {
                v = num(v).multiply(num(unary()));
            } else if (eat("/")) {
                BigDecimal d = num(unary());
                v = d.signum() == 0 ? BigDecimal.ZERO : num(v).divide(d, MathContext.DECIMAL64);
            } else {
                return v;
            }
        }
    }

    private Object unary() {
        if (eat("-")) {
            return num(unary()).negate();
        }
        if (eat("!")) {
            return !truth(unary());
        }
        return primary();
    }

    private Object primary() {
        skip();
        if (eat("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (eat("{")) {
            int end = text.indexOf("]}", pos);
            String ref = text.substring(pos, end + 1);
            pos = end + 2;
            return refs.apply(ref);
        }
        if (eat("\"")) {
            int end = text.indexOf('"', pos);
            String s = text.substring(pos, end);
            pos = end + 1;
            return s;
        }
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(text.substring(start, pos));
        }
        while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos).toLowerCase();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("unexpected '" + text.substring(pos) + "' in " + text);
        }
        if ("true".equals(name) || "false".equals(name)) {
            return Boolean.valueOf(name);
        }
        expect("(");
        List<Object> args = new ArrayList<>();
        if (!eat(")")) {
            do {
                args.add(or());
            } while (eat(","));
            expect(")");
        }
        return call(name, args);
    }

    private Object call(String name, List<Object> args) {
        switch (name) {
            case "if":
                return truth(args.get(0)) ? args.get(1) : args.size() > 2 ? args.get(2) : BigDecimal.ZERO;
            case "sum":
                return args.stream().map(Expression::num).reduce(BigDecimal.ZERO, BigDecimal::add);
            case "abs":
                return num(args.get(0)).abs();
            case "round":
                return num(args.get(0)).setScale(args.size() > 1 ? num(args.get(1)).intValue() : 0, RoundingMode.HALF_UP);
            case "max":
                return args.stream().map(Expression::num).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
            case "min":
                return args.stream().map(Expression::num).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
            default:
                throw new IllegalArgumentException("unknown function " + name);
        }
    }

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v == null ? "" : v.toString().replace(",", "").trim();
        try {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : num(v).signum() != 0;
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private boolean eatWord(String word) {
        skip();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length()) && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw new IllegalArgumentException("'" + token + "' expected in " + text);
        }
    }
}
