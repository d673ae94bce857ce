// Stand-in of the host platform: an object of an entity type read back from its serialised text
// (a JSON object of field values, entries as arrays of rows); blank text gives null.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.DataStore;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String text, MainEntityType type) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        DataStore.fill(obj, JSON.parseObject(text));
        return obj;
    }
}
