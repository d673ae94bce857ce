// Stand-in of the host platform: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return DataStore.get().save(objects);
    }

    public static void update(DynamicObject... objects) {
        DataStore.get().save(objects);
    }
}
