/*
 * Loads the formula defined for one template cell and copies it into a FormulaVo. getCellFormula
 * filters tpo_formula_edit records by template id and cell key, then passes the loaded object to
 * buildFormulaVo, which reads each property listed in fields.
 */
package kd.taxc.tpo.business.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

//公式接口类
public class FormulaService {
    /**
     * Comma-separated property list passed to loadSingle; buildFormulaVo reads every one of these
     * properties by name, so the two must stay in step.
     */
    public static final String fields = "formulakey,table,row,column,formula,title,content,celltype,formulatype,formulaname,name,describe";

    public static final String entry = "tpo_formula_edit";

    public static final String CELL_TYPE_F7 = "5";
    public static final String CELL_TYPE_COMBO = "4";
    public static final String CELL_TYPE_COMBOS = "3";

    public static FormulaVo getCellFormula(String tmpId, String cellKey) {
        QFilter templateFilter = new QFilter("templateid", "=", tmpId);
        QFilter keyFilter = new QFilter("formulakey", "=", cellKey);
        // When no record matches the template and key, the method returns null rather than an
        // empty FormulaVo, so callers must check for it.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(entry, fields, new QFilter[]{templateFilter, keyFilter});

        return dynObj != null ? buildFormulaVo(dynObj) : null;
    }

    private static FormulaVo buildFormulaVo(DynamicObject dynObj) {
        FormulaVo formulaVo = new FormulaVo();
        String key = dynObj.getString("formulakey");
        String formula = dynObj.getString("formula");
        formulaVo.setFormula(formula);
        formulaVo.setFormulaKey(key);
        formulaVo.setFormulaType(dynObj.getString("formulatype"));
        formulaVo.setCellType(dynObj.getString("celltype"));
        String formulaname = dynObj.getString("formulaname");
        // Tab characters are stripped from the formula name, e.g. "Total\tTax" becomes "TotalTax";
        // null or empty names pass through unchanged.
        formulaVo.setFormulaName(StringUtil.isNotEmpty(formulaname) ? formulaname.replace("\t", "") : formulaname);
        formulaVo.setContent(dynObj.getString("content"));
        String title = dynObj.getString("title");
        formulaVo.setTitle(title);
        formulaVo.setName(dynObj.getString("name"));
        formulaVo.setTable(dynObj.getString("table"));
        formulaVo.setRow(dynObj.getString("row"));
        formulaVo.setColumn(dynObj.getString("column"));
        formulaVo.setDescribe(dynObj.getString("describe"));
        return formulaVo;
    }


}
