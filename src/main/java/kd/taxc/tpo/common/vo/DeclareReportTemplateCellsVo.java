/*
 * A mutable holder filled through setters. The sheet name and cell map can be read back; the row
 * and column counts can only be set.
 */
package kd.taxc.tpo.common.vo;

import java.util.Map;

/**
 * The cells of one template sheet for batch member setting, by "row#col".
 */
public class DeclareReportTemplateCellsVo {
    private String sheetName;
    /**
     * Keys follow "row#col". A map passed to setCellsMap is kept by reference, so later changes to
     * it show through getCellsMap.
     */
    private Map<String, TemplateCellVo> cellsMap;
    private int rowCount;
    private int colCount;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Map<String, TemplateCellVo> getCellsMap() {
        return cellsMap;
    }

    public void setCellsMap(Map<String, TemplateCellVo> cellsMap) {
        this.cellsMap = cellsMap;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }
}
