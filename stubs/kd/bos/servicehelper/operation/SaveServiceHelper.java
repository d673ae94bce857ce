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

    /** Runs the entity's save operation (its plug-ins and validators) on the objects. */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] objects,
            kd.bos.dataentity.OperateOption option) {
        return kd.bos.host.Operations.execute(entity, "save", objects, option);
    }

    public static void update(DynamicObject... objects) {
        DataStore.get().save(objects);
    }
}
