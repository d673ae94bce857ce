package kd.taxc.bdtaxr.business.multidideclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Multi-dimensional declarations and their history snapshots.
 */
public class MultiDeclareBizBusiness {

    /** The declaration main record with this id, in the main entity of whichever model holds it. */
    public static DynamicObject queryMultiDeclareById(Long sbbid) {
        for (MultiTableEnum e : MultiTableEnum.values()) {
            DynamicObject found = BusinessDataServiceHelper.loadSingle(sbbid, e.getDeclareMainTable());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The history snapshot with this id; null when there is none. */
    public static DynamicObject queryMultiHisDecalreById(Long sbbid) {
        return BusinessDataServiceHelper.loadSingle(sbbid, "tpo_history_sbb");
    }
}
