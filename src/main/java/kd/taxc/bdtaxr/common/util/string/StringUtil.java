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

    public static boolean isEmpty(String value) {
        return !isNotEmpty(value);
    }

    /** The text with all whitespace removed; null stays null. */
    public static String formatStringNoBlank(String value) {
        return value == null ? null : value.replaceAll("\\s", "");
    }
}
