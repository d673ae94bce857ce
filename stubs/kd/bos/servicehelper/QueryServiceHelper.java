// Stand-in of the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.get().query(entity, selectFields, filters, orderBy);
    }

    /** The rows of a query as a data set, keyed by the selected names. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entity, selectFields, filters, orderBy).stream().map(r -> {
            Map<String, Object> row = new LinkedHashMap<>();
            r.getDataEntityType().getProperties().forEach(p -> row.put(p.getName(), r.get(p.getName())));
            return row;
        }).collect(Collectors.toList()));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The ids of the matching rows, in order; top < 0 means all of them. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return query(entity, "id", filters, orderBy).stream().map(DynamicObject::getPkValue)
                .limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.get().load(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Long id) {
        return DataStore.get().loadReference(entity, id) != null;
    }
}
