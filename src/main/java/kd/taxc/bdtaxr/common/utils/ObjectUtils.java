package kd.taxc.bdtaxr.common.utils;

/**
 * Conversions of loosely typed values.
 */
public class ObjectUtils {

    /** A number or numeric text as a Long; null for null or blank. */
    public static Long toLong(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // A Number is truncated: 2.9 gives 2. Text such as "2.9" throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
