package kd.taxc.bdtaxr.common.util.string;

/**
 * String checks.
 */
public class StringUtil {

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Neither null nor empty; whitespace counts. */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
