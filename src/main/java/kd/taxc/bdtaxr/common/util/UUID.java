package kd.taxc.bdtaxr.common.util;

/**
 * Random ids.
 */
public class UUID {

    /** A random id, as 32 hex digits. */
    public static String randomUUID() {
        // Removing the four hyphens of the 36-character form leaves 32 characters.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
