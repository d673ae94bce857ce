package kd.taxc.tpo.business.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Builds the fetch formulas of one template: expands the formulas of dynamic rows over their rows,
 * then sorts the references of each formula by kind; the getters give what was sorted so far.
 */
public class MultiParseFormulaService {
    private final Map<String, String> cformulas = new HashMap<>();
    private final Map<String, String> rformulas = new HashMap<>();
    private final Map<String, String> mformulas = new HashMap<>();
    private final Map<String, String> cpformulas = new HashMap<>();
    private final Map<String, Map<String, String>> qformulas = new HashMap<>();

    /**
     * The formulas with those of dynamic rows expanded, in the order sum, custom, seq, copy (a
     * later step wins on the same key); formulas of a dynamic row without rows are dropped.
     */
    public Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel,
                                                     List<DynamicRowModel> dynList) {
        if (dynList == null || dynList.isEmpty()) {
            return formulas;
        }
        Map<String, FormulaVo> sum = new HashMap<>();
        Map<String, FormulaVo> seq = new HashMap<>();
        Map<String, FormulaVo> custom = new HashMap<>();
        Map<String, FormulaVo> copy = new HashMap<>();
        for (Map.Entry<String, FormulaVo> entry : formulas.entrySet()) {
            String formula = entry.getValue().getFormula();
            if (formula == null) {
                continue;
            }
            if (FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula))) {
                sum.put(entry.getKey(), entry.getValue());
            } else if (formula.trim().startsWith("seq")) {
                seq.put(entry.getKey(), entry.getValue());
            } else if (formula.trim().startsWith("{[DynRowCustomFormula]")) {
                custom.put(entry.getKey(), entry.getValue());
            } else if (MultiDynamicRowService.matchDyn(dynList, entry.getKey()) != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }
        Map<String, FormulaVo> result = new HashMap<>(formulas);
        result.putAll(MultiDynamicRowService.sumFormula(sum, dynList));
        custom.keySet().forEach(result::remove);
        result.putAll(MultiDynamicRowService.getCustomFormulas(custom, requestModel, dynList));
        result.putAll(MultiDynamicRowService.seqFormula(seq, dynList));
        result.putAll(MultiDynamicRowService.copyFormula(copy, dynList));
        result.keySet().removeIf(key -> MultiDynamicRowService.isDelKey(dynList, key));
        return result;
    }

    /** Sorts the references of one cell's formula: a lone constant, rule, M, CP and cell references. */
    public void parseFormulas(String cellKey, FormulaVo formulaVo) {
        String formula = formulaVo.getFormula();
        List<String> tokens = ParseUtils.parseformula(formula);
        for (String token : tokens) {
            Map<String, String> ref = ParseUtils.parseFormulaZKH(token);
            String type = ParseUtils.getType(ref);
            if ("C".equals(type) && token.equals(formula.trim())) {
                cformulas.put(cellKey, ParseUtils.getValue(ref));
            } else if ("R".equals(type)) {
                rformulas.put(cellKey, formula);
            } else if ("M".equals(type)) {
                mformulas.put(cellKey, formula);
            } else if ("CP".equals(type)) {
                cpformulas.put(cellKey, formula);
            } else if ("Q".equals(type)) {
                qformulas.computeIfAbsent(cellKey, k -> new HashMap<>()).put(ParseUtils.getValue(ref), formula);
            }
        }
        formulaVo.setParsed(true);
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public Map<String, String> getCpformulas() {
        return cpformulas;
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }
}
