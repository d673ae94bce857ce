package kd.taxc.bdtaxr.common.tctb.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Page-cache and tree helpers. A cached value is kept as JSON text and read back as the type asked for.
 */
public class TreeUtils {

    /** The value cached under the key, as the given type; null when nothing is cached. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String text = cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, JSON.toJSONString(value));
    }

    /** Expands the node and every node under it. */
    public static void expandAll(TreeView view, TreeNode root) {
        view.expand(root.getId());
        if (root.getChildren() != null) {
            root.getChildren().forEach(child -> expandAll(view, child));
        }
    }
}
