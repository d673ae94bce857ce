package kd.taxc.bdtaxr.common.dto;

/**
 * The main and detail (cell) entities of the declarations of a model.
 */
public class DeclareTable {
    /**
     * Both hold entity names from MultiTableEnum, e.g. tpo_tsd001_declare_main and
     * tpo_tsd001_declare_detail.
     */
    private String mainTable;
    private String detalTable;

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public String getDetalTable() {
        return detalTable;
    }

    public void setDetalTable(String detalTable) {
        this.detalTable = detalTable;
    }
}
