// Stand-in of the host platform: code rules. The number of a new record is the entity's id, upper
// case, and a four-digit sequence one past the count of its stored records.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class CodeRuleServiceHelper {
    public static String readNumber(String entity, DynamicObject data, String orgId) {
        return String.format("%s-%04d", entity.toUpperCase(), DataStore.get().load(entity).size() + 1);
    }
}
