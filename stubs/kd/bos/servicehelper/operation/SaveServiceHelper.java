// Stand-in of the host platform: writes objects to the in-memory store and hands back the saved
// objects, with their new ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        DataStore.get().save(objects);
        return objects;
    }

    public static void update(DynamicObject... objects) {
        DataStore.get().save(objects);
    }
}
