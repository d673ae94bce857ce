/*
 * Runs every check formula of every cell against the declaration's values and collects one map for
 * each formula that does not yield true. References go through CalFormulaContext.value with the
 * business map as its parameters, so {Q[...]} reads the data map, {M[...]} reads the business map
 * and {R[...]} uses the business map's "org".
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Runs the check (risk) rules of a declaration over its values.
 */
public class CheckFormulaContext {

    /** One map per rule that does not hold: its cell key, title and message. */
    public List<Map<String, String>> calCheckFormulas(Map<String, String> data, Map<String, String> businessMap,
            Map<String, List<FormulaVo>> checkFormulas, Map<String, EntityField> typeMap) {
        List<Map<String, String>> failed = new ArrayList<>();
        for (Map.Entry<String, List<FormulaVo>> e : checkFormulas.entrySet()) {
            for (FormulaVo formula : e.getValue()) {
                // The outer key is the cell the rules belong to, and it becomes the key passed to
                // value, so an {R[...]} reference totals the rule's fetch results for that cell.
                Object ok = Expression.eval(formula.getFormula(), ref -> CalFormulaContext.value(ref, e.getKey(), businessMap, data));
                // Only a Boolean true passes: a formula that yields a number, text or null, such
                // as {Q[a]}+1 giving 5, is listed just like a false comparison.
                if (!Boolean.TRUE.equals(ok)) {
                    Map<String, String> row = new HashMap<>();
                    row.put("key", e.getKey());
                    row.put("title", formula.getTitle());
                    row.put("content", formula.getContent());
                    failed.add(row);
                }
            }
        }
        return failed;
    }
}
