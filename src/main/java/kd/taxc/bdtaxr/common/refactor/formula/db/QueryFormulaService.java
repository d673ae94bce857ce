package kd.taxc.bdtaxr.common.refactor.formula.db;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The formulas of a template, as stored.
 */
public class QueryFormulaService {
    /** The template's formula rows (bdtaxr_formula_edit), with formulakey and formula. */
    public static DynamicObject[] getFormulaList(Long templateId) {
        return BusinessDataServiceHelper.load("bdtaxr_formula_edit", "formulakey,formula",
                new QFilter[]{new QFilter("templateid", "=", templateId)});
    }
}
