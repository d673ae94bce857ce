// Stand-in of the host platform: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : DataStore.get().load(entity, filters)) {
            count += DataStore.get().delete(entity, row.getPkValue());
        }
        return count;
    }

    public static int delete(IDataEntityType type, Object[] ids) {
        return delete(type.getName(), new QFilter[]{new QFilter("id", "in", ids)});
    }
}
