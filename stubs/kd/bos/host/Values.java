// Stand-in of the host platform: how field values are converted, compared and printed.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    public static Object defaultOf(String kind) {
        switch (kind) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public static Object convert(String kind, Object value) {
        if (value == null) {
            return defaultOf(kind);
        }
        switch (kind) {
            case "int":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
                return value instanceof BigDecimal ? value
                        : "".equals(value.toString()) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "date":
                return value instanceof Date ? value : parseDate(value.toString());
            case "mltext":
                return value instanceof kd.bos.dataentity.entity.OrmLocaleValue ? value
                        : new kd.bos.dataentity.entity.OrmLocaleValue(value.toString());
            case "text":
            case "combo":
                return value instanceof Date ? formatDate((Date) value) : value.toString();
            default:
                return value;
        }
    }

    /** A reference is kept as the object, or as the id it is loaded by when first read. */
    public static Object refValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        Object id = key(value);
        return Long.valueOf(0).equals(id) ? null : id;
    }

    /** A row's key in the store: a whole number as a long; other text (a text primary key) as it is. */
    public static Object key(Object id) {
        Object v = id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id;
        return v instanceof String && !"".equals(v) && !isNumber(v) ? v : (Object) toLong(v);
    }

    public static List<Object> asList(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return new ArrayList<>(Arrays.asList(value));
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss").format(date).equals("00:00:00")
                ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(date);
    }

    /** Compares two values as the store does: references by id, numbers by value, flags as 1/0. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : parseDate(a.toString());
            Date db = b instanceof Date ? (Date) b : parseDate(b.toString());
            return da.compareTo(db);
        }
        if ((a instanceof Number || b instanceof Number) && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNumber(Object v) {
        if (v instanceof Number) {
            return true;
        }
        return v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?");
    }
}
