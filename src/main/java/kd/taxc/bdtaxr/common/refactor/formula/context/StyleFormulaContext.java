package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Calculates the style rules of a declaration: each rule's formula over the data (the rows of the
 * dynamic rows included) and the parameters. A rule whose text is no formula (such as the
 * settings of a selection cell) gives no result.
 */
public class StyleFormulaContext {

    /** Cell key to the result of its style rule. */
    public Map<String, String> cal(Map<String, String> data, Map param, Map<String, EntityField> typeMap,
                                   List<DynamicRowModel> dynRows, List<FormulaVo> styleFormulas) {
        Map<String, String> cells = new HashMap<>(data);
        if (dynRows != null) {
            dynRows.stream().filter(d -> d.getRowList() != null).forEach(d -> d.getRowList().forEach(cells::putAll));
        }
        Map<String, String> result = new HashMap<>();
        for (FormulaVo vo : styleFormulas) {
            String value = CalFormulaContext.evaluate(vo.getFormula(),
                    (type, key) -> "Q".equals(type) ? cells.get(key) : param == null ? null : param.get(key));
            if (value != null) {
                result.put(vo.getFormulaKey(), value);
            }
        }
        return result;
    }
}
