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
 * Builds the formula collection of a template: expands the formulas of its dynamic rows, then
 * sorts the references of each formula by kind (C constant, R rule, M model, P parameter, Q cell),
 * per cell key. One instance serves one template.
 */
public class MultiParseFormulaService {
    /**
     * For each cell key one value is kept per kind, so a later reference of the same kind in the
     * same formula replaces the earlier one.
     */
    private final Map<String, String> cformulas = new HashMap<>();
    private final Map<String, String> rformulas = new HashMap<>();
    private final Map<String, String> mformulas = new HashMap<>();
    private final Map<String, String> cpformulas = new HashMap<>();
    /**
     * Cell references keep all their values per cell key, each mapped to itself, so a repeated
     * reference is stored once.
     */
    private final Map<String, Map<String, String>> qformulas = new HashMap<>();

    /**
     * The formulas with those of the dynamic rows expanded over their rows: sum, custom, seq and
     * copied formulas, as MultiDynamicRowService writes them; the others as they are.
     */
    public Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, DeclareRequestModel request,
            List<DynamicRowModel> dynRows) {
        // Without formulas or dynamic rows the given map itself is returned, not a copy.
        if (formulas == null || dynRows == null || dynRows.isEmpty()) {
            return formulas;
        }
        Map<String, FormulaVo> result = new HashMap<>();
        Map<String, FormulaVo> sum = new HashMap<>();
        Map<String, FormulaVo> seq = new HashMap<>();
        Map<String, FormulaVo> custom = new HashMap<>();
        Map<String, FormulaVo> copy = new HashMap<>();
        formulas.forEach((key, vo) -> {
            // A null formula is treated as empty text.
            String formula = vo.getFormula() == null ? "" : vo.getFormula().trim();
            // The first test that fits decides the group: sum first, then the "seq" prefix, then
            // the custom prefix, then whether the key lies in a dynamic row. The rest stay
            // unchanged.
            Map<String, FormulaVo> group = FormulaUtils.isSumFormula(StringUtil.formatStringNoBlank(formula)) ? sum
                    : formula.startsWith("seq") ? seq : formula.startsWith("{[DynRowCustomFormula]") ? custom
                    : MultiDynamicRowService.matchDyn(dynRows, key) != null ? copy : result;
            group.put(key, vo);
        });
        // Expanded groups are added after the unchanged formulas and in this order, so on a shared
        // key the later group wins.
        result.putAll(MultiDynamicRowService.sumFormula(sum, dynRows));
        result.putAll(MultiDynamicRowService.getCustomFormulas(custom, request, dynRows));
        result.putAll(MultiDynamicRowService.seqFormula(seq, dynRows));
        result.putAll(MultiDynamicRowService.copyFormula(copy, dynRows));
        return result;
    }

    /** Records the references of one cell's formula by kind. */
    public void parseFormulas(String cellKey, FormulaVo formula) {
        for (String reference : ParseUtils.parseformula(formula.getFormula())) {
            Map<String, String> parsed = ParseUtils.parseFormulaZKH(reference);
            String value = ParseUtils.getValue(parsed);
            switch (ParseUtils.getType(parsed)) {
                case "Q":
                    qformulas.computeIfAbsent(cellKey, k -> new HashMap<>()).put(value, value);
                    break;
                case "C":
                    cformulas.put(cellKey, value);
                    break;
                case "R":
                    rformulas.put(cellKey, value);
                    break;
                case "M":
                    mformulas.put(cellKey, value);
                    break;
                // Any kind besides Q, C, R and M goes to cpformulas.
                default:
                    cpformulas.put(cellKey, value);
            }
        }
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
