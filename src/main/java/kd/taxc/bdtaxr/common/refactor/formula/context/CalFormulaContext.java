package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import com.udojava.evalex.AbstractFunction;
import com.udojava.evalex.Expression;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

/**
 * Calculates the fetch formulas of a declaration. A formula is an expression (+ - * /, comparisons,
 * && ||, if(c,a,b), sum(...)) over references: {Q[cell]} the value of another cell, calculated
 * first when it has a formula itself; {P[key]} a parameter; {C[value]} a constant; {R[id]} the
 * result of a fetch rule; {M[key]} a metadata value. A formula that is one reference gives that
 * value as it is (text too); otherwise blank or text values count as 0.
 */
public class CalFormulaContext {

    /** Every formula calculated into the data, which comes back with the results. */
    public Map<String, String> initCal(FormulaCalVo ctx, Map<String, String> dataMap, Map<String, FormulaVo> formulas,
                                       Map<String, String> rformulas, Map<String, String> mformulas) {
        Map<String, String> done = new HashMap<>();
        for (String key : formulas.keySet()) {
            calculate(key, ctx, dataMap, formulas, done, new HashSet<>());
        }
        ctx.getDataMap().putAll(dataMap);
        return dataMap;
    }

    /**
     * The cells changed by the user (variableKeys) go into the data; every cell whose formula
     * depends on them, directly or through other cells, is calculated again. Gives those cells
     * with their new values.
     */
    public Map<String, String> linkageCal(Map<String, String> variableKeys, Map<String, String> dataMap, FormulaCalVo ctx,
                                          Map<String, FormulaVo> formulas, Map<String, String> rformulas) {
        dataMap.putAll(variableKeys);
        Set<String> changed = new HashSet<>(variableKeys.keySet());
        Map<String, String> result = new LinkedHashMap<>();
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Map.Entry<String, FormulaVo> e : formulas.entrySet()) {
                if (!changed.contains(e.getKey()) && ParseUtils.parseformula(e.getValue().getFormula()).stream()
                        .anyMatch(t -> "Q".equals(ParseUtils.getType(ParseUtils.parseFormulaZKH(t)))
                                && changed.contains(ParseUtils.getValue(ParseUtils.parseFormulaZKH(t))))) {
                    changed.add(e.getKey());
                    result.put(e.getKey(), null);
                    grown = true;
                }
            }
        }
        Map<String, String> done = new HashMap<>(variableKeys);
        for (String key : formulas.keySet()) {
            if (!result.containsKey(key)) {
                done.put(key, dataMap.get(key));
            }
        }
        for (String key : result.keySet()) {
            result.put(key, calculate(key, ctx, dataMap, formulas, done, new HashSet<>()));
        }
        return result;
    }

    private static String calculate(String key, FormulaCalVo ctx, Map<String, String> dataMap, Map<String, FormulaVo> formulas,
                                    Map<String, String> done, Set<String> visiting) {
        if (done.containsKey(key) || !formulas.containsKey(key) || !visiting.add(key)) {
            return dataMap.get(key);
        }
        String value = evaluate(formulas.get(key).getFormula(), (type, ref) -> {
            switch (type) {
                case "Q":
                    calculate(ref, ctx, dataMap, formulas, done, visiting);
                    return dataMap.get(ref);
                case "R":
                    return ctx.getBusinessParam().get(ref);
                case "M":
                    return ctx.getMetaMap().get(ref);
                default:
                    return ctx.getParamMap().get(ref);
            }
        });
        if (value != null) {
            dataMap.put(key, value);
        }
        done.put(key, value);
        return value;
    }

    /** Values of references by kind and key. */
    public interface References {
        Object get(String type, String key);
    }

    /**
     * The value of a formula, its references read through refs; null when it cannot be
     * calculated. A result of a comparison is 1 (true) or 0 (false).
     */
    public static String evaluate(String formula, References refs) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        String text = formula.trim();
        Matcher m = ParseUtils.REFERENCE.matcher(text);
        Map<String, BigDecimal> vars = new HashMap<>();
        StringBuffer expr = new StringBuffer();
        while (m.find()) {
            String type = m.group(1).toUpperCase();
            Object raw = "C".equals(type) ? m.group(2) : refs.get(type, m.group(2));
            if (m.start() == 0 && m.end() == text.length()) {
                return raw == null ? "" : raw.toString();
            }
            String name = "ref" + vars.size();
            vars.put(name, number(raw));
            m.appendReplacement(expr, name);
        }
        m.appendTail(expr);
        try {
            Expression e = new Expression(expr.toString().replace("<>", "!="), MathContext.DECIMAL128);
            e.addFunction(new AbstractFunction("SUM", -1) {
                @Override
                public BigDecimal eval(List<BigDecimal> parameters) {
                    return parameters.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                }
            });
            vars.forEach(e::setVariable);
            BigDecimal result = e.eval();
            return result == null ? null : result.stripTrailingZeros().toPlainString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BigDecimal number(Object raw) {
        try {
            return raw == null ? BigDecimal.ZERO : new BigDecimal(raw.toString().replace(",", "").trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
