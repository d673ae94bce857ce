package kd.taxc.bdtaxr.common.util.string;

/**
 * String checks.
 */
public class StringUtil {

    /** Null, empty or only whitespace. */
    public static boolean isBlank(String value) {
        // trim only removes characters up to U+0020, so an ideographic space (U+3000) is not
        // blank.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Null or empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Whether every value is not blank. */
    public static boolean isNoneBlank(String... values) {
        // No values at all gives true. A null array throws NullPointerException.
        for (String value : values) {
            if (isBlank(value)) {
                return false;
            }
        }
        return true;
    }

    /** Only the letters and digits of the text; "" for null. */
    public static String removeSpecialCharacter(String value) {
        // Everything except ASCII letters and digits is dropped, including Chinese: "a-1中" gives
        // "a1".
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9]", "");
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** The text without any whitespace; null for null. */
    public static String formatStringNoBlank(String value) {
        // "\s" covers ASCII whitespace only.
        return value == null ? null : value.replaceAll("\\s", "");
    }
}
