// Stand-in of the host platform: plain JSON views of rows, for what the runner prints.
package kd.bos.host;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class Json {
    public static JSONObject plain(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v != null && !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
                json.put(p.getName(), plainValue(v));
            }
        }
        return json;
    }

    /** A service result as plain values: rows, lists and maps of them, and beans as they are. */
    public static Object plainDeep(Object v) {
        if (v instanceof Object[]) {
            return plainDeep(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof DynamicObject || v instanceof DynamicObjectCollection || v instanceof Date) {
            return v instanceof DynamicObject ? plain((DynamicObject) v) : plainValue(v);
        }
        if (v instanceof java.util.Collection) {
            JSONArray list = new JSONArray();
            ((java.util.Collection<?>) v).forEach(x -> list.add(plainDeep(x)));
            return list;
        }
        if (v instanceof java.util.Map) {
            JSONObject map = new JSONObject(true);
            ((java.util.Map<?, ?>) v).forEach((k, x) -> map.put(String.valueOf(k), plainDeep(x)));
            return map;
        }
        if (v != null && v.getClass().getName().startsWith("kd.")) {
            JSONObject bean = new JSONObject(true);
            try {
                for (java.beans.PropertyDescriptor d : java.beans.Introspector.getBeanInfo(v.getClass(), Object.class)
                        .getPropertyDescriptors()) {
                    if (d.getReadMethod() != null) {
                        bean.put(d.getName(), plainDeep(d.getReadMethod().invoke(v)));
                    }
                }
            } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
                throw new IllegalStateException(e);
            }
            return bean;
        }
        return v;
    }

    public static Object plainValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row.getDataEntityType().getProperty("fbasedataid") != null
                        ? row.get("fbasedataid_id") : plain(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof kd.bos.dataentity.entity.OrmLocaleValue) {
            return v.toString();
        }
        if (v instanceof Object[]) {
            return JSONArray.toJSON(v);
        }
        return v;
    }
}
