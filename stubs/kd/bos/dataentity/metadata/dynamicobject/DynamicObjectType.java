// Stand-in of the host platform: the type of an entity or of an entry row, with its fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> fields = new LinkedHashMap<>();
    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table the entity is stored in; null when no table maps it. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The id the entity is stored under; no entity here is an extension of another. */
    public String getExtendName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        fields.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return fields.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(fields.values());
        return list;
    }

    /** Finds a field in this type or in one of its entries, with the type that holds it. */
    public DynamicObjectType findOwner(String field) {
        if (fields.containsKey(field)) {
            return this;
        }
        for (DynamicProperty p : fields.values()) {
            if (p.isEntry()) {
                DynamicObjectType owner = p.getItemType().findOwner(field);
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }

    /** The entry property whose rows have the given type, searched through nested entries. */
    public DynamicProperty findEntry(String entryName) {
        DynamicObjectType owner = findOwner(entryName);
        DynamicProperty p = owner == null ? null : owner.getProperty(entryName);
        return p != null && p.isEntry() ? p : null;
    }
}
