package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of an entity: its fields, those of its entries included.
 */
public class EntityInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<EntityField> fieldList = new ArrayList<>();

    public List<EntityField> getFieldList() {
        return fieldList;
    }
}
