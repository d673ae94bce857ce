// Stand-in of the host platform: a field of an entity type as the metadata file declares it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private String displayName;
    private String alias;

    /** kind: text, int, long, decimal, date, boolean, basedata, mulbasedata or entry. */
    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "date":
                return java.util.Date.class;
            case "boolean":
                return Boolean.class;
            case "basedata":
                return kd.bos.dataentity.entity.DynamicObject.class;
            case "entry":
            case "mulbasedata":
                return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            default:
                return String.class;
        }
    }

    public String getKind() {
        return kind;
    }

    /** The referenced entity id of a basedata or mulbasedata field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or of a mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The field's caption, from the metadata's "captions"; the field name when it has none. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The field's column name; the in-memory store keeps fields by name, so it only records it. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isRef() {
        return "basedata".equals(kind);
    }

    public boolean isMulRef() {
        return "mulbasedata".equals(kind);
    }
}
