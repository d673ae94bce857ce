package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of an entity: its table and its fields, those of its entries included.
 */
public class EntityInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tableName;
    /**
     * The list starts empty and its getter returns the list itself, which MetadataUtil fills in
     * place.
     */
    private List<EntityField> fieldList = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }
}
