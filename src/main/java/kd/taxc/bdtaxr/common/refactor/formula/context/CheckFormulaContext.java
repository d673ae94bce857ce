package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Runs the check rules of a declaration over its data: a check passes when its formula holds
 * (a value other than 0). Cell references read the data, parameters the business map.
 */
public class CheckFormulaContext {

    /** One map per failed check: the cell ("key"), "formula", "title", "content" and "checktype". */
    public List<Map<String, String>> calCheckFormulas(Map<String, String> data, Map<String, String> businessMap,
                                                      Map<String, List<FormulaVo>> checkFormulas, Map<String, EntityField> typeMap) {
        List<Map<String, String>> failed = new ArrayList<>();
        for (Map.Entry<String, List<FormulaVo>> entry : checkFormulas.entrySet()) {
            for (FormulaVo vo : entry.getValue()) {
                String value = CalFormulaContext.evaluate(vo.getFormula(),
                        (type, key) -> "Q".equals(type) ? data.get(key) : businessMap == null ? null : businessMap.get(key));
                if (value == null || value.isEmpty() || "0".equals(value) || "false".equalsIgnoreCase(value)) {
                    Map<String, String> fail = new HashMap<>(8);
                    fail.put("key", entry.getKey());
                    fail.put("formula", vo.getFormula());
                    fail.put("title", vo.getTitle());
                    fail.put("content", vo.getContent());
                    fail.put("checktype", vo.getChecktype());
                    failed.add(fail);
                }
            }
        }
        return failed;
    }
}
