// Stand-in of the host platform: the database, as an in-memory store of rows per entity id.
// Rows are kept as copies whose references hold only the referenced id; ids come from a sequence,
// unless the entity declares a text "id" (a text primary key, given with the row); a base data row
// with a "masterid" field gets its own id there when it has none.
// An entity whose metadata declares a "view" shows the entry rows of another entity.
package kd.bos.host;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static DataStore instance = new DataStore();

    private final Map<String, LinkedHashMap<Object, DynamicObject>> tables = new TreeMap<>();
    private final AtomicLong sequence = new AtomicLong(100000);

    public static DataStore get() {
        return instance;
    }

    /** Starts over with an empty store. */
    public static void reset() {
        instance = new DataStore();
    }

    public long nextId() {
        return sequence.incrementAndGet();
    }

    private LinkedHashMap<Object, DynamicObject> table(String entity) {
        JSONObject view = Metadata.exists(entity) ? Metadata.of(entity).raw().getJSONObject("view") : null;
        return view != null ? view(entity, view) : tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** An entity whose rows are the entry rows of another, read-only: {"of": entity, "entry": key,
     * "header": the field that gets the header's id, "fields": {field: entry field}}; ids are the row ids. */
    private LinkedHashMap<Object, DynamicObject> view(String entity, JSONObject view) {
        LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject header : table(view.getString("of")).values()) {
            for (DynamicObject row : header.getDynamicObjectCollection(view.getString("entry"))) {
                DynamicObject node = new DynamicObject(Metadata.of(entity).type());
                node.set("id", row.getPkValue());
                node.set(view.getString("header"), header.getPkValue());
                view.getJSONObject("fields").forEach((field, source) -> node.set(field, row.getRaw((String) source)));
                rows.put(Values.key(node.getPkValue()), node);
            }
        }
        return rows;
    }

    public Object[] save(DynamicObject... objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            assignIds(objects[i]);
            if (objects[i].getDataEntityType().getProperty("masterid") != null && objects[i].getLong("masterid") == 0) {
                objects[i].set("masterid", objects[i].getPkValue());
            }
            table(objects[i].getDataEntityType().getName()).put(Values.key(objects[i].getPkValue()), copy(objects[i]));
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    private void assignIds(DynamicObject obj) {
        Object key = Values.key(obj.getPkValue());
        if (Long.valueOf(0).equals(key)) {
            obj.set("id", nextId());
        } else if (key instanceof Long) {
            sequence.accumulateAndGet((Long) key, Math::max);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (((DynamicProperty) p).isEntry()) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public int delete(String entity, Object id) {
        return table(entity).remove(Values.key(id)) == null ? 0 : 1;
    }

    public DynamicObject loadReference(String entity, Object id) {
        DynamicObject row = Metadata.exists(entity) ? table(entity).get(Values.key(id)) : null;
        return row == null ? null : copy(row);
    }

    /** Whole objects that match every filter. */
    public List<DynamicObject> load(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (matchesAll(row, Collections.emptyMap(), filters)) {
                result.add(copy(row));
            }
        }
        return result;
    }

    /** Flat rows keyed by the selected field names, one row per row of a selected entry. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType entityType = Metadata.of(entity).type();
        List<String[]> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String[] parts = f.trim().split("\\s+(?:(?i:as)\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            }
        }
        List<String> entries = new ArrayList<>();
        for (String[] f : fields) {
            String head = f[0].split("\\.")[0];
            DynamicProperty p = entityType.getProperty(head);
            if (p != null && p.isEntry() && !entries.contains(head)) {
                entries.add(head);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.addProperty(new DynamicProperty(f[1], "object", null, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        Map<DynamicObject, Map.Entry<DynamicObject, Map<String, DynamicObject>>> sources = new IdentityHashMap<>();
        for (DynamicObject header : table(entity).values()) {
            for (Map<String, DynamicObject> bound : bindings(header, entries)) {
                if (!matchesAll(header, bound, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] f : fields) {
                    Object v = entries.contains(f[0]) ? bound.get(f[0]) : Paths.first(header, f[0], bound);
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(row);
                sources.put(row, new AbstractMap.SimpleEntry<>(header, bound));
            }
        }
        // an order field that is not selected is read from the stored row the result row came from
        sort(result, orderBy, (row, field) -> rowType.getProperty(field) != null ? Paths.first(row, field, null)
                : Paths.first(sources.get(row).getKey(), field, sources.get(row).getValue()));
        return result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        sort(rows, orderBy, (row, field) -> Paths.first(row, field, null));
    }

    private static void sort(List<DynamicObject> rows, String orderBy, BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject header, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = header.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> b : result) {
                for (DynamicObject row : rows.isEmpty() ? Arrays.asList((DynamicObject) null) : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, row);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    private static boolean matchesAll(DynamicObject row, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A detached copy; references keep only their id and are loaded again when read. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        copyInto(src, copy);
        return copy;
    }

    private static void copyInto(DynamicObject src, DynamicObject copy) {
        for (IDataEntityProperty ip : src.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            Object v = src.getRaw(p.getName());
            if (p.isEntry() || p.isMulRef()) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(row.getDataEntityType());
                    copyInto(row, r);
                    rows.add(r);
                }
            } else {
                copy.set(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
    }

    /** Rows of one entity, as given in a script or a test: field names to values, entries as arrays. */
    public void seed(String entity, JSONArray rows) {
        List<DynamicObject> objects = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = new DynamicObject(Metadata.of(entity).type());
            fill(obj, rows.getJSONObject(i));
            objects.add(obj);
        }
        save(objects.toArray(new DynamicObject[0]));
    }

    /** Sets the values: an entry's rows as an array, a reference given as {"number": ...} found by its number. */
    public static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                JSONArray rows = (JSONArray) e.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), rows.getJSONObject(i));
                }
            } else if (p != null && p.isRef() && e.getValue() instanceof JSONObject) {
                List<DynamicObject> found = get().load(p.getRefEntity(), new QFilter("number", "=", ((JSONObject) e.getValue()).getString("number")));
                obj.set(e.getKey(), found.isEmpty() ? null : found.get(0).getPkValue());
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /** Every stored row as plain values, for the runner's report of what changed. */
    public Map<String, Map<Object, String>> snapshot() {
        Map<String, Map<Object, String>> snap = new TreeMap<>();
        new TreeMap<>(tables).forEach((entity, rows) -> {
            Map<Object, String> m = new LinkedHashMap<>();
            rows.forEach((id, row) -> m.put(id, Json.plain(row).toJSONString()));
            snap.put(entity, m);
        });
        return snap;
    }
}
