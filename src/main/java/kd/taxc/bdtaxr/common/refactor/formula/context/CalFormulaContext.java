package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.mservice.RuleCalculateService;

/**
 * Runs the fetch formulas of a declaration. A formula's references read: {Q[cell]} the cell's
 * value, {P[name]} a parameter, {C[value]} the constant, {R[rule id]} what the fetch rule fetches for
 * the formula's cell (the total of the source field its field map gives the cell, over the rows of
 * the declaration's organisation), {M[name]} the parameter of that name (the business map's value,
 * as in checks and styles).
 */
public class CalFormulaContext {

    /** Every formula's value, repeated until no value changes (so formulas may use each other's cells). */
    public Map<String, String> initCal(FormulaCalVo ctx, Map<String, String> dataMap, Map<String, FormulaVo> formulas,
            Map<String, String> rformulas, Map<String, String> mformulas) {
        Map<String, String> result = new HashMap<>();
        // Allows size + 1 passes. A chain of n formulas listed in the wrong order settles in n
        // passes, and one more confirms nothing changed. Example: c uses b and b uses a, visited
        // c, b, a, settles in 3 passes and the 4th confirms. Formulas that keep changing each
        // other stop at the bound.
        for (int pass = 0; pass <= formulas.size(); pass++) {
            boolean changed = false;
            for (Map.Entry<String, FormulaVo> e : formulas.entrySet()) {
                String value = calc(e.getKey(), e.getValue(), ctx, dataMap);
                // dataMap is updated in place, so later formulas in the same pass read the new
                // value. asText never returns null, so equals is safe.
                if (!value.equals(dataMap.get(e.getKey()))) {
                    dataMap.put(e.getKey(), value);
                    changed = true;
                }
                // result holds every formula's latest value, changed or not.
                result.put(e.getKey(), value);
            }
            if (!changed) {
                break;
            }
        }
        return result;
    }

    /** The values of the formulas that depend, directly or through others, on the changed cells. */
    public Map<String, String> linkageCal(Map<String, String> variableKeys, Map<String, String> dataMap, FormulaCalVo ctx,
            Map<String, FormulaVo> formulas, Map<String, String> rformulas) {
        // The new values go into dataMap first so recalculation reads them.
        dataMap.putAll(variableKeys);
        Map<String, String> changed = new HashMap<>(variableKeys);
        Map<String, String> result = new HashMap<>();
        // Each pass follows one step of dependency: only the cells that changed in the last pass
        // trigger the next one.
        for (int pass = 0; pass <= formulas.size() && !changed.isEmpty(); pass++) {
            Map<String, String> next = new HashMap<>();
            for (Map.Entry<String, FormulaVo> e : formulas.entrySet()) {
                String formula = e.getValue().getFormula();
                // Dependency is found by text. A formula with "[A#1#2]" in any reference kind,
                // such as {Q[A#1#2]} or {P[A#1#2]}, is recalculated when A#1#2 changes.
                if (formula != null && changed.keySet().stream().anyMatch(k -> formula.contains("[" + k + "]"))) {
                    String value = calc(e.getKey(), e.getValue(), ctx, dataMap);
                    if (!value.equals(dataMap.get(e.getKey()))) {
                        dataMap.put(e.getKey(), value);
                        next.put(e.getKey(), value);
                        // Only formulas whose value actually changed are returned. Dependents that
                        // recompute to the same value are left out.
                        result.put(e.getKey(), value);
                    }
                }
            }
            changed = next;
        }
        return result;
    }

    static String calc(String key, FormulaVo formula, FormulaCalVo ctx, Map<String, String> dataMap) {
        return Expression.asText(Expression.eval(formula.getFormula(), ref -> value(ref, key, ctx.getParamMap(), dataMap)));
    }

    static Object value(String ref, String key, Map<String, ?> params, Map<String, String> data) {
        // Example: "Q[A#1#2]" gives kind "Q" and name "A#1#2". The REFERENCE pattern guarantees
        // the brackets.
        String kind = ref.substring(0, ref.indexOf('['));
        String name = ref.substring(ref.indexOf('[') + 1, ref.length() - 1);
        switch (kind) {
            case "Q":
                return data.get(name);
            case "C":
                return name;
            case "R":
                // The organisation comes from the "org" parameter. With no parameters the rule
                // gets a null org.
                return ruleValue(Long.valueOf(name), key, params == null ? null : params.get("org"));
            case "M":
                return params == null ? null : params.get(name);
            default:
                // Any other kind, such as P, reads the parameter first and falls back to the cell
                // of that name.
                Object v = params == null ? null : params.get(name);
                return v == null ? data.get(name) : v;
        }
    }

    static BigDecimal ruleValue(Long ruleId, String key, Object orgId) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> row : new RuleCalculateService().batchRuleCalService(
                JSON.toJSONString(Collections.singletonMap("orgId", orgId)), ruleId)) {
            for (Map.Entry<String, Object> cell : row.entrySet()) {
                // Drops the first "#digits#" of a returned key before comparing. Example: "A#3#5"
                // becomes "A#5" and counts toward the key "A#5", whatever its row.
                if (cell.getKey().replaceFirst("#\\d+#", "#").equals(key)) {
                    // Values that are not numbers add 0.
                    total = total.add(Expression.num(cell.getValue()));
                }
            }
        }
        return total;
    }
}
