package kd.taxc.bdtaxr.common.formula.biz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.formula.db.formula.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Formulas of the cross-table templates (tpo_template_old) as the declaration pages use them.
 */
public class FormulaService {

    /**
     * Formula type "3" is the cell-type formula, one of the three types stored in
     * tpo_formula_temp_edit.
     */
    private static final String CELL_TYPE_FORMULA = "3";

    /**
     * The cell-type formulas of the templates of a type in force in a period (dates as yyyy-MM-dd; a
     * null end is open), by cell key; an extra filter on the templates may narrow them.
     */
    public static Map<String, FormulaVo> queryCellConfig(String templateType, String startDate, String endDate, QFilter extraFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("type", "=", templateType));
        // A template is in force when it starts no later than the period's end and ends no earlier
        // than its start. A null date drops that bound.
        if (endDate != null) {
            filters.add(new QFilter("startdate", "<=", DateUtils.stringToDate(endDate)));
        }
        if (startDate != null) {
            // A template with no end date stays in force, so it matches any start date.
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", DateUtils.stringToDate(startDate))));
        }
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        List<String> templateIds = new ArrayList<>();
        for (DynamicObject template : QueryServiceHelper.query("tpo_template_old", "id", filters.toArray(new QFilter[0]))) {
            templateIds.add(template.getString("id"));
        }
        Map<String, FormulaVo> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(QueryFormulaService.FORMULA_ENTITY, QueryFormulaService.FORMULA_FIELDS,
                new QFilter[] {new QFilter("templateid", "in", templateIds), new QFilter("formulatype", "=", CELL_TYPE_FORMULA)})) {
            // When two templates share a cell key, the later row replaces the value. The key keeps
            // its first position in the LinkedHashMap.
            map.put(row.getString("formulakey"), QueryFormulaService.toVo(row));
        }
        return map;
    }
}
