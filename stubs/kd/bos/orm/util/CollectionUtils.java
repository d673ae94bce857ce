// Stand-in of the host platform: emptiness of a collection or map.
package kd.bos.orm.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class CollectionUtils {
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
