package kd.taxc.bdtaxr.common.formula.db.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * The stored formulas of the cells of cross-table templates (tpo_formula_temp_edit). A formula is
 * one of a cell (its key table#row#column) of one template, of a type: "1" calculate, "2" validate,
 * "3" cell type.
 */
public class QueryFormulaService {

    /**
     * Entity of the template-cell formulas; FormulaService queries it too.
     */
    public static final String FORMULA_ENTITY = "tpo_formula_temp_edit";

    /** The fields of a formula that toVo reads. */
    public static final String FORMULA_FIELDS = "formulakey,formulatype,formulaname,formula,table,row,column,content,celltype,title,name";

    /** The formulas of the type on the cell of the template; empty when there are none. */
    public static List<FormulaVo> queryDBFormulaByFormulaKey(String formulaType, String formulaKey, String templateId) {
        List<FormulaVo> list = new ArrayList<>();
        // A formula matches only when its type, cell key and template all equal the arguments.
        for (DynamicObject row : QueryServiceHelper.query(FORMULA_ENTITY, FORMULA_FIELDS, filters(formulaType, formulaKey, templateId))) {
            list.add(toVo(row));
        }
        return list;
    }

    /** Deletes the formulas of the type on the cell of the template. */
    public static void deleteFormulaByKeyAndType(String formulaType, String formulaKey, String templateId) {
        // Deletes with the same filters as the query, so it removes exactly the rows that
        // queryDBFormulaByFormulaKey returns.
        DeleteServiceHelper.delete(FORMULA_ENTITY, filters(formulaType, formulaKey, templateId));
    }

    /**
     * The three conditions are joined with AND; query and delete share them so both hit the same
     * rows.
     */
    private static QFilter[] filters(String formulaType, String formulaKey, String templateId) {
        return new QFilter[] {new QFilter("formulatype", "=", formulaType), new QFilter("formulakey", "=", formulaKey),
            new QFilter("templateid", "=", templateId)};
    }

    /**
     * The row must carry every field of FORMULA_FIELDS. Checktype, datatype, parsed and describe
     * are not read and keep their defaults.
     */
    public static FormulaVo toVo(DynamicObject row) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(row.getString("formulakey"));
        vo.setFormulaType(row.getString("formulatype"));
        vo.setFormulaName(row.getString("formulaname"));
        vo.setFormula(row.getString("formula"));
        vo.setTable(row.getString("table"));
        vo.setRow(row.getString("row"));
        vo.setColumn(row.getString("column"));
        vo.setContent(row.getString("content"));
        vo.setCellType(row.getString("celltype"));
        vo.setTitle(row.getString("title"));
        vo.setName(row.getString("name"));
        return vo;
    }
}
