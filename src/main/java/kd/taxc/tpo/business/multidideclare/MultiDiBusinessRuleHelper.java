/*
 * Loads the rules configured for one declaration template and reshapes them into FormulaVo maps
 * keyed by report item number. Each public method runs its own query against one rule entity:
 * fetch rules, check rules or style rules. Fetch and style rules give one FormulaVo per item,
 * check rules give a list per item, and the data-format lookup gives a plain number-to-formula
 * string map. No state is kept between calls, so every call queries again and the methods can be
 * called in any order.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * desc: 国地税申报报表业务规则辅助类。可以统一管理各申报单相关的公式逻辑.
 * 所有)根据模板取税务机关取取数公式时，调用方法getFetchRuleByTemplate(Long)
 * 所有)根据模板取表头取数校验规则时，调用方法getCheckRuleByTemplate(Long)
 * 所有)根据模板取税务机单元格格式时，调用方法getStyleRuleByTemplate(Long)
 */
public class MultiDiBusinessRuleHelper {

    //    所有)根据模板取税务机关取取数公式时，调用方法getFetchRuleByTemplate(Long)   CAL_FORMULA
    //    所有)根据模板取表头取数校验规则时，调用方法getCheckRuleByTemplate(Long)  CHECK_FORMULA
    //    所有)根据模板取税务机单元格格式时，调用方法getStyleRuleByTemplate(Long)  CELL_TYPE_FORMULA

    private static final String CAL_FORMULA = "calFormula_%s";
    private static final String CHECK_FORMULA = "checkFormula_%s";
    private static final String CELL_TYPE_FORMULA = "cellTypeFormula_%s";

    public static void removeFormulaCache(Long templateId) {
        // 当前无缓存需要清理
    }

    /**
     * 根据当前申报单模板中的取数规则来获取
     *
     * @param templateId
     * @return
     */
    public static Map<String, FormulaVo> getFetchRuleByTemplate(Long templateId) {
        // Rows with a null item number are excluded in the query, and the stream filter below also
        // drops ones that are present but empty.
        QFilter qFilter = new QFilter("template", "=", templateId).and(QFilter.isNotNull("reportitem.number"));
        DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_fetch",
            "id,template,reportitem,formula,model", qFilter.toArray());
        // Collectors.toMap would throw on a duplicate key, so the merge function (o1, o2) -> o1
        // keeps the first row loaded for an item number and ignores any later ones.
        Map<String, FormulaVo> result = Arrays.stream(formulas)
              .filter(item -> StringUtil.isNotEmpty(item.getString("reportitem.number")))
              .collect(Collectors.toMap(item -> item.getString("reportitem.number"), item -> {
                  FormulaVo formulaVo = new FormulaVo();
                  formulaVo.setFormulaKey(item.getString("reportitem.number"));
                  // The type code marks the origin of the rule: "1" for fetch rules here, "2" for
                  // check rules and "3" for style rules below.
                  formulaVo.setFormulaType("1");
                  formulaVo.setFormula(item.getString("formula.formula"));
                  formulaVo.setFormulaName(item.getString("formula.name"));
                  formulaVo.setDatatype(item.getString("formula.datatype"));
                  return formulaVo;
              }, (o1, o2) -> o1));
        return result;
    }

    /**
     * 根据当前申报单模板中的表头行校验规则来获取校验公式
     *
     * @param templateId
     * @return
     */
    public static Map<String, List<FormulaVo>> getCheckRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template", "=", templateId);
        DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
            "id,template,reportitem,formula,model", qFilter.toArray());
        // The capacity only sizes the map; with no rows it is zero and an empty map is returned.
        Map<String, List<FormulaVo>> result = new HashMap<>(formulas.length * 2);
        for (DynamicObject item : formulas) {
            // Check rows without a report item number have no key to be grouped under, so they are
            // skipped.
            if (StringUtil.isEmpty(item.getString("reportitem.number"))) {
                continue;
            }
            // Rules for the same item accumulate in load order. For example, two rows for item A1
            // give a list of two FormulaVo under key A1. A fresh list is only kept because the put
            // below stores it.
            List<FormulaVo> itemFormulas = result.getOrDefault(item.getString("reportitem.number"), new ArrayList<>());
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(item.getString("reportitem.number"));
            formulaVo.setFormulaType("2");
            formulaVo.setFormula(item.getString("formula.formula"));
            formulaVo.setFormulaName(item.getString("formula.name"));
            formulaVo.setTitle(item.getString("formula.title"));
            formulaVo.setContent(item.getString("formula.content"));
            formulaVo.setChecktype(item.getString("formula.checktype"));//校验类型
            itemFormulas.add(formulaVo);
            result.put(item.getString("reportitem.number"), itemFormulas);
        }
        return result;
    }

    /**
     * 根据当前申报单模板中的表头行校验规则来获取校验公式
     * 根据模板ID和校验类型获取校验规则
     * @param templateId 模板ID
     * @param checkType 校验类型
     * @return 校验规则集合
     */
    public static Map<String, List<FormulaVo>> getCheckRuleByTemplate(Long templateId , String checkType) {
    	// Builds the result exactly as the one-argument overload. The only difference is the extra
    	// formula.checktype condition combined with the template condition in the query.
    	QFilter qFilter = new QFilter("template", "=", templateId);
    	qFilter.and(new QFilter("formula.checktype", "=", checkType));
    	DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
    			"id,template,reportitem,formula,model", qFilter.toArray());
    	Map<String, List<FormulaVo>> result = new HashMap<>(formulas.length * 2);
    	for (DynamicObject item : formulas) {
    		if (StringUtil.isEmpty(item.getString("reportitem.number"))) {
    			continue;
    		}
    		List<FormulaVo> itemFormulas = result.getOrDefault(item.getString("reportitem.number"), new ArrayList<>());
    		FormulaVo formulaVo = new FormulaVo();
    		formulaVo.setFormulaKey(item.getString("reportitem.number"));
    		formulaVo.setFormulaType("2");
    		formulaVo.setFormula(item.getString("formula.formula"));
    		formulaVo.setFormulaName(item.getString("formula.name"));
    		formulaVo.setTitle(item.getString("formula.title"));
    		formulaVo.setContent(item.getString("formula.content"));
    		formulaVo.setChecktype(item.getString("formula.checktype"));//校验类型
    		itemFormulas.add(formulaVo);
    		result.put(item.getString("reportitem.number"), itemFormulas);
    	}
    	return result;
    }

    /**
     * 根据地税申报报表模板中的样式规则来获取样式规则
     *
     * @param templateId
     * @return
     */
    public static Map<String, FormulaVo> getStyleRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template", "=", templateId);
        DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
            "id,template,reportitem,formula,model", qFilter.toArray());
        return Arrays.stream(formulas)
              .filter(item -> StringUtil.isNotEmpty(item.getString("reportitem.number")))
              .collect(Collectors.toMap(item -> item.getString("reportitem.number"), item -> {
                  FormulaVo formulaVo = new FormulaVo();
                  formulaVo.setFormulaKey(item.getString("reportitem.number"));
                  formulaVo.setFormulaType("3");
                  // A style rule has no separate name, so the formula text serves as both formula
                  // and name.
                  String formulaName = item.getString("formula.formula");
                  formulaVo.setFormula(formulaName);
                  // The name has tab characters removed, so "a\tb" becomes "ab". Null or empty
                  // text is passed through unchanged.
                  formulaVo.setFormulaName(StringUtil.isNotEmpty(formulaName)?formulaName.replace("\t",""):formulaName);
                  formulaVo.setCellType(item.getString("formula.celltype"));
                  return formulaVo;
              }, (o1, o2) -> o1));
    }

    /**
     * 按照当前模板来返回配置的当前单元格的数据格式
     * 格式为 String   reportNumber 单元格
     * @param templateId
     * @return
     */
    public static Map<String, String> getDataFormatRuleByTemplate(Long templateId) {
        QFilter qFilter = new QFilter("template", "=", templateId);
        // Only style rules whose cell type is "9" are loaded, and their formula text is returned
        // as the data format.
        QFilter cellTypeFilter = new QFilter("formula.celltype", "=", "9");
        Map<String, String> result;
        DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
            "id,template,reportitem,formula,model", new QFilter[] {qFilter,cellTypeFilter});
        // A new empty map is returned when nothing matches, so callers always get a mutable map
        // rather than null.
        if (formulas == null || formulas.length == 0) {
            return new HashMap<>(16);
        }
        result = new HashMap<>(formulas.length + 16);
        for (DynamicObject obj : formulas) {
            // Unlike the toMap methods above, there is no filter and no merge rule here. A later
            // row with the same item number overwrites the earlier one, and a row without a number
            // is stored under a null key.
            result.put(obj.getString("reportitem.number"), obj.getString("formula.formula"));
        }
        return result;
    }

}
