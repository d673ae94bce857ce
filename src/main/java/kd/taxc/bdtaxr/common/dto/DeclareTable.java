package kd.taxc.bdtaxr.common.dto;

/**
 * The main and detail (cell) entities of a multi-dimensional declaration model.
 */
public class DeclareTable {
    private final String mainTable;
    private final String detalTable;

    public DeclareTable(String mainTable, String detalTable) {
        this.mainTable = mainTable;
        this.detalTable = detalTable;
    }

    public String getMainTable() {
        return mainTable;
    }

    public String getDetalTable() {
        return detalTable;
    }
}
