/*
 * A plain mutable holder whose fields are set and returned unchanged. The cell list holds the
 * template row's Cell objects by reference.
 */
package kd.taxc.tpo.common.vo;

import java.util.List;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

/**
 * A dynamic row found while parsing a template: its row member, rule number, the template row's
 * cells, the start row and how many rows it has.
 */
public class TemplateDynamicRowVo {
    private String rowMember;
    private String dynamicRowNo;
    /**
     * Stays null until set, and is returned as the same list that was passed in.
     */
    private List<Cell> cellList;
    /**
     * A primitive boolean, so it reads false unless it is set.
     */
    private boolean disablefrontop;
    /**
     * Both counts are primitives that read 0 until set, so a size of zero cannot be told apart
     * from one that was never set.
     */
    private int startRowNum;
    private int dynRowSize;

    public String getRowMember() {
        return rowMember;
    }

    public void setRowMember(String rowMember) {
        this.rowMember = rowMember;
    }

    public String getDynamicRowNo() {
        return dynamicRowNo;
    }

    public void setDynamicRowNo(String dynamicRowNo) {
        this.dynamicRowNo = dynamicRowNo;
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    public void setCellList(List<Cell> cellList) {
        this.cellList = cellList;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }

    public int getDynRowSize() {
        return dynRowSize;
    }

    public void setDynRowSize(int dynRowSize) {
        this.dynRowSize = dynRowSize;
    }
}
