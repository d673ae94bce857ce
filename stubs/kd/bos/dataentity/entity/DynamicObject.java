// Stand-in of the host platform: the values of one entity or entry row, typed by its entity type.
// Reference fields hold the referenced object, loaded from the store when first read; entries and
// multi-select references hold a DynamicObjectCollection. Reads take dotted paths (taxorg.id).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isMulRef()) {
                values.put(dp.getName(), new MulBasedataDynamicObjectCollection(dp.getItemType(), this));
            } else if (dp.isEntry()) {
                values.put(dp.getName(), new DynamicObjectCollection(dp.getItemType(), this));
            } else {
                values.put(dp.getName(), Values.defaultOf(dp.getKind()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name);
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            if (type.getProperty(name) == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name);
            }
            return null;
        }
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            Collection<DynamicObject> rows = (DynamicObjectCollection) head;
            head = rows.isEmpty() ? null : rows.iterator().next();
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    private Object resolve(String name) {
        Object value = values.get(name);
        DynamicProperty p = type.getProperty(name);
        if (p != null && p.isRef() && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.get().loadReference(p.getRefEntity(), value);
            values.put(name, value);
        }
        return value;
    }

    /** Gives an entry a new empty collection (for the host); one handed out before keeps its rows. */
    public DynamicObjectCollection newCollection(String name) {
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getProperty(name).getItemType(), this);
        values.put(name, rows);
        return rows;
    }

    /** The value as held, a reference not yet loaded as its id (for the host's store). */
    public Object getRaw(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (p == null) {
            values.put(name, value);
            return;
        }
        if (p.isEntry() || p.isMulRef()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            rows.clear();
            if (value instanceof DynamicObjectCollection) {
                rows.addAll((DynamicObjectCollection) value);
            } else if (p.isMulRef() && value != null) {
                for (Object id : Values.asList(value)) {
                    rows.addNew().set("fbasedataid", id);
                }
            }
            return;
        }
        values.put(name, p.isRef() ? Values.refValue(value) : Values.convert(p.getKind(), value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Date ? Values.formatDate((Date) v) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : Values.toLong(v);
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (BigDecimal) Values.convert("decimal", v);
    }

    public Date getDate(String name) {
        return (Date) Values.convert("date", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
