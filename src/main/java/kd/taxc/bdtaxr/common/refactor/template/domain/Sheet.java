package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.List;

/**
 * One sheet of a template: its id, name and rows; the row's place in the list is its row index,
 * and a cell covered by a merged cell is left out of its row.
 */
public class Sheet {
    private final String id;
    private final String name;
    private final List<List<Cell>> rowList;

    /**
     * The list is kept as given, not copied, so later changes to it show in the sheet.
     */
    public Sheet(String id, String name, List<List<Cell>> rowList) {
        this.id = id;
        this.name = name;
        this.rowList = rowList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<List<Cell>> getRowList() {
        return rowList;
    }
}
