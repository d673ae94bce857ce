package kd.taxc.bdtaxr.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.DeclareTable;

/**
 * The multi-dimensional declaration models (preset tpo_model rows, by number) and the main and
 * detail entities their declarations are stored in.
 */
public enum MultiTableEnum {
    TSCOO1(1001L, "tpo_tsc001_declare", "tpo_tsc001_detail"),
    TSD001(1002L, "tpo_tsd001_declare", "tpo_tsd001_detail");

    /** Model id (as text) to model number. */
    public static final Map<String, String> MODEL_MAP = new LinkedHashMap<>();

    static {
        for (MultiTableEnum e : values()) {
            MODEL_MAP.put(String.valueOf(e.modelId), e.name());
        }
    }

    private final long modelId;
    private final String declareMainTable;
    private final String declareDetailTable;

    MultiTableEnum(long modelId, String declareMainTable, String declareDetailTable) {
        this.modelId = modelId;
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public static MultiTableEnum getMultiTableByModelNumber(String modelNumber) {
        return valueOf(modelNumber);
    }

    /** The tables of a model; null for an unknown model. */
    public static DeclareTable getDeclareTable(Long modelId) {
        for (MultiTableEnum e : values()) {
            if (modelId != null && e.modelId == modelId) {
                return new DeclareTable(e.declareMainTable, e.declareDetailTable);
            }
        }
        return null;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTabled() {
        return declareDetailTable;
    }
}
