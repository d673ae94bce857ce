/*
 * Each constant ties a model id and model number to the entity names of its declaration main and
 * detail records. MODEL_MAP is filled once when the class loads and maps the id, as text, to the
 * number. getDeclareTable goes from id to MODEL_MAP to number to constant, then returns a fresh
 * DeclareTable built from that constant.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.DeclareTable;

/**
 * The multi-dimensional models with declarations, by model id and number, and the main and detail
 * entities of their declarations.
 */
public enum MultiTableEnum {
    TSCOO1(2L, "TSCOO1", "tpo_tscoo1_declare_main", "tpo_tscoo1_declare_detail"),
    TSD001(3L, "TSD001", "tpo_tsd001_declare_main", "tpo_tsd001_declare_detail");

    /** Model id (as text) to model number. */
    public static final Map<String, String> MODEL_MAP = new HashMap<>();

    static {
        // Enum constants are initialised before this block runs, so values() already holds every
        // constant here.
        for (MultiTableEnum e : values()) {
            // The key is String.valueOf of the long id, so model 2 is stored under "2", and
            // lookups must use the same text form.
            MODEL_MAP.put(String.valueOf(e.modelId), e.modelNumber);
        }
    }

    private final long modelId;
    private final String modelNumber;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(long modelId, String modelNumber, String declareMainTable, String declareDetailTable) {
        this.modelId = modelId;
        this.modelNumber = modelNumber;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        for (MultiTableEnum e : values()) {
            // equals is called on the constant's number, so a null argument matches nothing and
            // the method returns null.
            if (e.modelNumber.equals(modelNumber)) {
                return e;
            }
        }
        return null;
    }

    /** The declaration entities of the model; null for a model without declarations. */
    public static DeclareTable getDeclareTable(Long modelId) {
        // For modelId 3, "3" maps to "TSD001" and so to TSD001. For an unknown id, MODEL_MAP gives
        // null, which matches no constant, so the method returns null.
        MultiTableEnum e = modelId == null ? null : getMultiTableByModelNumber(MODEL_MAP.get(String.valueOf(modelId)));
        if (e == null) {
            return null;
        }
        // A new DeclareTable on each call, so a caller may change it without affecting the enum.
        DeclareTable table = new DeclareTable();
        table.setMainTable(e.declareMainTable);
        table.setDetalTable(e.declareDetailTable);
        return table;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }
}
