package kd.taxc.tpo.formplugin.multidimension;

import java.util.Map;

/**
 * A form plug-in that takes the spread events of its MulDiSpreadDataModel itself: the selected
 * cell (templateId, selectCellKey, selectCellName and the "SpreadEvent"), a double click on a
 * locked cell, and the request to show the formula panel of a cell.
 */
public interface SpreadCallBack {

    void selectedCallBack(Map<String, Object> cellParamMap);

    /**
     * Row and column are boxed, and unboxing a null one throws NullPointerException.
     */
    void doubleClickLockedCell(Integer row, Integer column);

    void showFormulaPanel(Integer row, Integer column);
}
