package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Runs the style rules of a declaration: each rule's value, by its cell key; a rule whose text is no
 * formula gives none.
 */
public class StyleFormulaContext {

    public Map<String, String> cal(Map<String, String> data, Map param, Map<String, EntityField> typeMap,
            List<DynamicRowModel> dynRows, List<FormulaVo> styleFormulas) {
        Map<String, String> result = new HashMap<>();
        for (FormulaVo formula : styleFormulas) {
            // The raw map is viewed as string-keyed without a check.
            @SuppressWarnings("unchecked")
            Map<String, ?> params = param;
            try {
                // A rule that throws is left out of the result instead of stopping the others.
                result.put(formula.getFormulaKey(), Expression.asText(Expression.eval(formula.getFormula(),
                        ref -> CalFormulaContext.value(ref, formula.getFormulaKey(), params, data))));
            } catch (RuntimeException notAFormula) {
                // the settings of a selection or base-data cell (cell type 3-5) are no formula: no value
            }
        }
        return result;
    }
}
