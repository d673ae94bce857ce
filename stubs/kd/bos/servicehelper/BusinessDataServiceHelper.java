// Stand-in of the host platform: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Metadata.of(entity).type());
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    /**
     * selectFields is ignored in this stub, so whole rows come back, while the platform loads only
     * the named fields.
     */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.get().load(entity, filters);
        DataStore.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.get().load(type.getName(), new QFilter("id", "in", pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().loadReference(entity, pk);
    }

    /**
     * Here too selectFields is ignored and the whole first matching row is returned, unlike the
     * platform, which fills only the named fields.
     */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.get().load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The objects by primary key; the in-memory store is its own cache. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        DataStore.get().load(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object id : ids) {
            DynamicObject o = loadSingle(id, entity);
            if (o != null) {
                map.put(o.getPkValue(), o);
            }
        }
        return map;
    }
}
