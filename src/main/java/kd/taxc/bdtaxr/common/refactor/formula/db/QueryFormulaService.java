package kd.taxc.bdtaxr.common.refactor.formula.db;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The stored formulas of a template (tpo_formula_edit).
 */
public class QueryFormulaService {

    /** The template's formula rows, with their cell key and formula. */
    public static DynamicObject[] getFormulaList(Long templateId) {
        // Only formulakey and formula are loaded.
        return BusinessDataServiceHelper.load("tpo_formula_edit", "formulakey,formula",
                new QFilter[]{new QFilter("templateid", "=", templateId)});
    }
}
