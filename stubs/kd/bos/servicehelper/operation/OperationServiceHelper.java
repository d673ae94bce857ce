// Stand-in of the host platform: runs an operation on objects or on ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, Object data, OperateOption option) {
        if (data instanceof DynamicObject[]) {
            return Operations.execute(entity, operateKey, (DynamicObject[]) data, option);
        }
        return Operations.executeByIds(entity, operateKey, (Object[]) data, option);
    }
}
