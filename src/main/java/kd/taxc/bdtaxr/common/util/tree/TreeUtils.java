package kd.taxc.bdtaxr.common.util.tree;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

/**
 * Values kept in a form's page cache: texts as they are, other values as JSON.
 */
public class TreeUtils {

    public static void putCache(IPageCache pageCache, String key, Object value) {
        // Strings are stored unquoted, so getCache with String.class returns them unchanged. Null
        // stores null.
        pageCache.put(key, value == null || value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    /** The cached value as the given type; null when nothing is cached. */
    @SuppressWarnings("unchecked")
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> type) {
        String text = pageCache.get(key);
        // Asking for String returns the raw text. Any other type is parsed from JSON.
        return text == null || type == String.class ? (T) text : JSON.parseObject(text, type);
    }
}
