/*
 * Holds one template cell's position, merge size, text and style, plus flags and names that
 * template parsing fills in through the setters. The key is derived rather than stored whenever
 * the text is a placeholder, and the stored key is only a fallback. The copy constructor repeats
 * every field, but it shares the style and formula objects with the source instead of copying
 * them.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * One cell of a template sheet: its place and merge size, its text and style, and what parsing the
 * template found out about it. The key of a placeholder cell ("${key}" or "${name|key}") is read
 * from its text, so it follows the text when the text changes.
 */
public class Cell {
    private int row;
    private int col;
    /**
     * Merge size in rows and columns; SpreadUtils sets both to 1 for a cell that is not merged.
     */
    private int rowCount;
    private int colCount;
    private String text;
    /**
     * Only read by getCellKey when the text is not a "${...}" placeholder.
     */
    private String cellKey;
    private Style style;
    private FormulaVo formulaVo;
    private boolean hide;
    private boolean hideModificationNote;
    private boolean dimensionCell;
    private String rowName;
    private String columnName;
    private boolean dynRowCell;
    private String dynRowNo;
    private boolean disablefrontop;

    public Cell(int row, int col, int rowCount, int colCount, String text, Style style) {
        this.row = row;
        this.col = col;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.text = text;
        this.style = style;
    }

    /** A copy with the same place, text, style object and flags; the formula is set apart. */
    public Cell(Cell src) {
        // The style and formula objects are shared with the source, so changing one of them
        // changes it in both cells.
        this(src.row, src.col, src.rowCount, src.colCount, src.text, src.style);
        this.cellKey = src.cellKey;
        this.formulaVo = src.formulaVo;
        this.hide = src.hide;
        this.hideModificationNote = src.hideModificationNote;
        this.dimensionCell = src.dimensionCell;
        this.rowName = src.rowName;
        this.columnName = src.columnName;
        this.dynRowCell = src.dynRowCell;
        this.dynRowNo = src.dynRowNo;
        this.disablefrontop = src.disablefrontop;
    }

    public String getCellKey() {
        // For "${name|key}" the inner text is "name|key" and the last '|' is at 4, giving "key".
        // For "${key}" lastIndexOf returns -1, so substring(0) keeps the whole "key". For "${}"
        // the result is "".
        if (text != null && text.startsWith("${") && text.endsWith("}")) {
            String key = text.substring(2, text.length() - 1);
            return key.substring(key.lastIndexOf('|') + 1);
        }
        // Fallback for cells whose text is not a placeholder, including null text.
        return cellKey;
    }

    /**
     * Has no visible effect while the text is a "${...}" placeholder, because getCellKey reads the
     * key from the text first.
     */
    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public Style getStyle() {
        return style;
    }

    public FormulaVo getFormulaVo() {
        return formulaVo;
    }

    public void setFormulaVo(FormulaVo formulaVo) {
        this.formulaVo = formulaVo;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setHideModificationNote(boolean hideModificationNote) {
        this.hideModificationNote = hideModificationNote;
    }

    public void setDimensionCell(boolean dimensionCell) {
        this.dimensionCell = dimensionCell;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setDynRowCell(boolean dynRowCell) {
        this.dynRowCell = dynRowCell;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }
}
