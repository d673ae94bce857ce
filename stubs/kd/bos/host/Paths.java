// Stand-in of the host platform: resolves a dotted field path on a row, through references,
// entries and multi-select references, as the query engine does.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Paths {
    /** Every value the path reaches; an entry named in bound stands for that one row. */
    public static List<Object> resolve(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>(Collections.singletonList(row));
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object c : current) {
                if (!(c instanceof DynamicObject)) {
                    if (c != null && "id".equals(segment)) {
                        next.add(c);
                    }
                    continue;
                }
                DynamicObject obj = (DynamicObject) c;
                DynamicProperty p = obj.getDataEntityType().getProperty(segment);
                if (p != null && p.isEntry() && bound != null && bound.containsKey(segment)) {
                    next.add(bound.get(segment));
                    continue;
                }
                Object v = obj.containsProperty(segment) || segment.endsWith("_id") ? obj.get(segment) : null;
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        if (current.isEmpty()) {
            current.add(null);
        }
        return current;
    }

    public static Object first(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        Object v = resolve(row, path, bound).get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
