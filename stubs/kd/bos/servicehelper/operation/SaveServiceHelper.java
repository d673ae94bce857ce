// Stand-in of the host platform: writes objects to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return DataStore.get().save(objects);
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
