/*
 * Builds the formula maps for a declaration template, rewriting each formula whose cell key
 * matches a dynamic row so that the key carries the row's start index. getCalFormulas loads the
 * fetch rules and re-keys them. MultiParseFormulaService then expands them over the dynamic rows
 * and parses each one, and its grouped results are packed into a FormulaCollectionVo.
 * getCellTypeFormulas keeps style rules of cell types "2" to "7" and copies each matched one once
 * per dynamic row. Both check-formula lookups share getDynamicRowCheckFormulas, which re-keys the
 * formulas, expands them through MultiDynamicRowCheckFormulaService and drops keys that
 * MultiDynamicRowService marks for deletion.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tpo.business.formula.MultiDynamicRowCheckFormulaService;
import kd.taxc.tpo.business.formula.MultiDynamicRowService;
import kd.taxc.tpo.business.formula.MultiParseFormulaService;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

public class MultiFormulaService {

    /**
     * 取表单计算公式 指标 1*1
     */
    public static FormulaCollectionVo getCalFormulas(DeclareRequestModel requestModel, List<DynamicRowModel> dynamicRowList) {
        // The parser keeps state: each parseFormulas call adds to its internal groups, which the
        // getters read at the end, so one instance must serve the whole call and all parsing must
        // finish before the collection is built.
        MultiParseFormulaService parseService = new MultiParseFormulaService();
        // 取指标的取数公式
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getFetchRuleByTemplate(requestModel.getTemplateId());
        // A null or empty rule map gives an empty collection, never null.
        if (formulas == null || formulas.isEmpty()) {
            return new FormulaCollectionVo();
        }
        Map<String, FormulaVo> newFormulas = new HashMap<>(formulas.size());
        for (Map.Entry<String, FormulaVo> entry : formulas.entrySet()) {
            // 公式key值为模板单元格key
            String cellKey = entry.getKey();
            // A matched formula keeps its FormulaVo object, but setFormulaKey changes that object
            // in place, so the helper's map holds the same object with the new key.
            DynamicRowModel dynamicRow = DeclareCellKeyService.matchDynamicRow(dynamicRowList, cellKey);
            // 动态行规则
            if (dynamicRow != null) {
                // The start row goes through toString and then parseInt, so it must print as a
                // plain integer or parseInt throws NumberFormatException.
                String newKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey, Integer.parseInt(dynamicRow.getStartRow().toString()));
                entry.getValue().setFormulaKey(newKey);
                newFormulas.put(newKey, entry.getValue());
            } else {
                newFormulas.put(entry.getKey(), entry.getValue());
            }
        }
        // 动态行公式解析
        newFormulas = parseService.generateDynFormula(newFormulas, requestModel, dynamicRowList);
        for (Map.Entry<String, FormulaVo> formula : newFormulas.entrySet()) {
            parseService.parseFormulas(formula.getKey(), formula.getValue());
        }
        return new FormulaCollectionVo(newFormulas, parseService.getCformulas(),
                parseService.getRformulas(), parseService.getMformulas(), parseService.getCpformulas(),parseService.getQformulas());
    }

    /**
     * 取表单格式定义公式
     */
    public static Map<String, FormulaVo> getCellTypeFormulas(Long templateId, List<DynamicRowModel> dynamicRowList) {
        // Unlike getCalFormulas, this path has no null check, so the helper must return a map.
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getStyleRuleByTemplate(templateId);
        Map<String, FormulaVo> cellTypeMap = new HashMap<>();
        for (FormulaVo formulaVo : formulas.values()) {
            String celltype = formulaVo.getCellType();
            // Only cell types "2" through "7" are kept, and formulas of any other type are left
            // out of the result.
            if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype) || "5".equals(celltype) || "6".equals(celltype) || "7".equals(celltype)) {
                // With no dynamic rows, each kept formula stays under its own key.
                if (CollectionUtils.isEmpty(dynamicRowList)) {
                    cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
                    continue;
                }
                String cellKey = formulaVo.getFormulaKey();
                DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
                DynamicRowModel dynamicRowModel = DeclareCellKeyService.matchDynamicRowByMembers(dynamicRowList, cellKeyVo);
                if (null != dynamicRowModel) {
                    // The row count is the size of rowList, or 1 when rowList is null or empty.
                    // For example, start row 5 with 3 rows gives the keys R#5#C, R#6#C and R#7#C,
                    // built from the row and column members.
                    int dynamicRowSize = dynamicRowModel.getRowList() == null || dynamicRowModel.getRowList().size() == 0 ? 1 : dynamicRowModel.getRowList().size();
                    int startRow = dynamicRowModel.getStartRow().intValue();
                    for (int i = startRow; i <= dynamicRowSize + startRow - 1; i++) {
                        String formulakey = new StringBuilder(cellKeyVo.getRowMember()).append("#").append(i).append("#").append(cellKeyVo.getColMember()).toString();
                        // Each row gets its own FormulaVo, so setting one key does not change the
                        // formula stored for another row.
                        FormulaVo newFormulaVo = new FormulaVo(formulaVo);
                        newFormulaVo.setFormulaKey(formulakey);
                        cellTypeMap.put(formulakey, newFormulaVo);
                    }
                } else {
                    // A formula that matches no dynamic row keeps its original key.
                    cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
                }
            }
        }
        return cellTypeMap;
    }

    /**
     * 根据模板获取校验规则
     */
    public static Map<String, List<FormulaVo>> getCheckFormulas(Long templateId, List<DynamicRowModel> dynamicRowList) {
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleByTemplate(templateId);
        return getDynamicRowCheckFormulas(formulas, dynamicRowList);
    }

    /**
     * 根据模版和校验类型获取公式
     */
    public static Map<String, List<FormulaVo>> getCheckFormulasByCheckType(Long templateId, String checkType, List<DynamicRowModel> dynamicRowList) {
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleByTemplate(templateId, checkType);
        return getDynamicRowCheckFormulas(formulas, dynamicRowList);
    }

    private static Map<String, List<FormulaVo>> getDynamicRowCheckFormulas(Map<String, List<FormulaVo>> formulas, List<DynamicRowModel> dynamicRowList) {
        // A null or empty input returns an empty map, not null.
        if (CollectionUtils.isEmpty(formulas)) {
            return new HashMap<>(0);
        }
        MultiDynamicRowCheckFormulaService checkService = new MultiDynamicRowCheckFormulaService();
        Map<String, List<FormulaVo>> newFormulas = new HashMap<>(formulas.size());
        for (Map.Entry<?, ?> entry : formulas.entrySet()) {
            // Cells with null or empty formula lists are skipped, so they never reach the result.
            if (entry.getValue() == null || ((List<?>) entry.getValue()).size() == 0) {
                continue;
            }
            String cellKey = entry.getKey().toString();
            DynamicRowModel dynamicRow = DeclareCellKeyService.matchDynamicRow(dynamicRowList, cellKey);
            if (dynamicRow != null) {
                // The key and, as on the calculation path, the formulas' own keys are rewritten.
                cellKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey, Integer.parseInt(dynamicRow.getStartRow().toString()));
                for (FormulaVo f : (List<FormulaVo>) entry.getValue()) {
                    f.setFormulaKey(cellKey);
                }
            }
            // A later entry whose rewritten key equals an earlier one replaces it in the map.
            newFormulas.put(cellKey, (List<FormulaVo>) entry.getValue());
        }
        Map<String, List<FormulaVo>> result = checkService.generateDynCheckFormula(newFormulas, dynamicRowList);
        List<String> deleteFormulas = new ArrayList<>();
        // Only keys of the map before expansion are tested for deletion. Keys that exist only in
        // the expanded result stay.
        for (String key : newFormulas.keySet()) {
            if (MultiDynamicRowService.isDelKey(dynamicRowList, key)) {
                deleteFormulas.add(key);
            }
        }
        // The keys are removed from the expanded result after generateDynCheckFormula has already
        // seen the full map.
        deleteFormulas.forEach(e -> {
            result.remove(e);
        });
        return result;
    }


}
