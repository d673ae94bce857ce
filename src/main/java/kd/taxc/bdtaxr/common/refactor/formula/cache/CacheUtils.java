package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process cache of parsed templates and field types, kept by key.
 */
public class CacheUtils {
    /**
     * A ConcurrentHashMap lets threads put without locking. A null key or value throws
     * NullPointerException.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
