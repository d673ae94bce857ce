package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Emptiness checks for any value: null, an empty string, collection, map or array.
 */
public class EmptyCheckUtils {

    public static boolean isEmpty(Object value) {
        // This is the platform's ObjectUtils, not this library's utils.ObjectUtils, which converts
        // values.
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
