/*
 * Carries one stored rule of a template cell between database rows, the formula maps and the
 * evaluators. QueryFormulaService.toVo fills it from a row, FormulaCollectionVo keeps it by cell
 * key, and the contexts read its expression and key. The check context also reads its title and
 * content for the failure it reports. Its fields are mutable and exposed through plain getters and
 * setters, with a field-by-field copy for clone.
 */
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.io.Serializable;

/**
 * A rule of a template cell: its expression, the key of its cell, its type ("1" fetch, "2" check,
 * "3" style), and what the rule kinds add (name, cell type, check message and title, data type);
 * a template formula also keeps its cell's table, row, column, name and description.
 */
public class FormulaVo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * The expression text. Expression.eval trims it, so it must be non-null when the formula is
     * run; linkageCal skips formulas whose text is null.
     */
    private String formula;
    private String formulaKey;
    private String formulaType;
    private String formulaName;
    private String cellType;
    private String content;
    private String title;
    private String checktype;
    private String datatype;
    /**
     * False until something marks the formula parsed; nothing in this class changes it.
     */
    private boolean parsed;
    private String name;
    private String table;
    private String row;
    private String column;
    private String describe;

    public FormulaVo() {
    }

    /**
     * Copies every field one by one. All fields are strings or a boolean, so the copy shares no
     * mutable state with the source. A field added to this class must also be copied here, or
     * clones lose it.
     */
    public FormulaVo(FormulaVo src) {
        this.formula = src.formula;
        this.formulaKey = src.formulaKey;
        this.formulaType = src.formulaType;
        this.formulaName = src.formulaName;
        this.cellType = src.cellType;
        this.content = src.content;
        this.title = src.title;
        this.checktype = src.checktype;
        this.datatype = src.datatype;
        this.parsed = src.parsed;
        this.name = src.name;
        this.table = src.table;
        this.row = src.row;
        this.column = src.column;
        this.describe = src.describe;
    }

    /**
     * Builds the copy through the copy constructor instead of super.clone, so it throws no
     * CloneNotSupportedException and returns a FormulaVo without a cast.
     */
    @Override
    public FormulaVo clone() {
        return new FormulaVo(this);
    }

    /**
     * Gives key and expression, for example "A#1#2={Q[A#1#3]}+1"; a null key or formula prints as
     * "null".
     */
    @Override
    public String toString() {
        return formulaKey + "=" + formula;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChecktype() {
        return checktype;
    }

    public void setChecktype(String checktype) {
        this.checktype = checktype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public boolean isParsed() {
        return parsed;
    }

    /**
     * Only records the flag; it does not parse or check the formula.
     */
    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getRow() {
        return row;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }
}
