/*
 * A mutable holder whose fields are set and read through plain accessors. The two member lists
 * link to other TemplateCellVo instances rather than copies of their values, so one cell object
 * can appear in several lists.
 */
package kd.taxc.tpo.common.vo;

import java.util.List;

/**
 * One cell of a template sheet in batch member setting: its value, merge block and whether it
 * waits for a member (an empty cell in the chosen area), with the header cells found for it.
 */
public class TemplateCellVo {
    private String cellKey;
    private String cellValue;
    private boolean span;
    private boolean identifyCell;
    /**
     * The block sizes are boxed Integers, so they stay null until set. Unboxing an unset size
     * throws NullPointerException.
     */
    private Integer spanRowCount;
    private Integer spanColCount;
    private String spanKey;
    /**
     * Both lists start as null, not empty, so check them before iterating.
     */
    private List<TemplateCellVo> rowMemberList;
    private List<TemplateCellVo> colMemberList;

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getCellValue() {
        return cellValue;
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    public boolean isSpan() {
        return span;
    }

    public void setSpan(boolean span) {
        this.span = span;
    }

    public boolean isIdentifyCell() {
        return identifyCell;
    }

    public void setIdentifyCell(boolean identifyCell) {
        this.identifyCell = identifyCell;
    }

    public Integer getSpanRowCount() {
        return spanRowCount;
    }

    public void setSpanRowCount(Integer spanRowCount) {
        this.spanRowCount = spanRowCount;
    }

    public Integer getSpanColCount() {
        return spanColCount;
    }

    public void setSpanColCount(Integer spanColCount) {
        this.spanColCount = spanColCount;
    }

    public String getSpanKey() {
        return spanKey;
    }

    public void setSpanKey(String spanKey) {
        this.spanKey = spanKey;
    }

    public List<TemplateCellVo> getRowMemberList() {
        return rowMemberList;
    }

    public void setRowMemberList(List<TemplateCellVo> rowMemberList) {
        this.rowMemberList = rowMemberList;
    }

    public List<TemplateCellVo> getColMemberList() {
        return colMemberList;
    }

    public void setColMemberList(List<TemplateCellVo> colMemberList) {
        this.colMemberList = colMemberList;
    }
}
