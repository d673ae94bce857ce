package kd.taxc.bdtaxr.business.multidideclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Multi-dimensional declarations and their history snapshots.
 */
public class MultiDeclareBizBusiness {

    /** The declaration main record with this id, in the main entity of whichever model holds it. */
    public static DynamicObject queryMultiDeclareById(Long sbbid) {
        // Models are tried in enum order and the first main entity holding the id is returned. An
        // id held by two models resolves to the earlier constant. Returns null when no model holds
        // it.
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

    /** Why the declaration may not be invalidated, or null when it may: it must exist. */
    public static String checkBeforeInvalid(Long pkid) {
        // Existence is the only check. The message is looked up under MultiDeclareBizBusiness_0 in
        // taxc-bdtaxr, with the Chinese text as its fallback.
        return queryMultiDeclareById(pkid) == null ? ResManager.loadKDString("申报表不存在。", "MultiDeclareBizBusiness_0", "taxc-bdtaxr", new Object[0]) : null;
    }

    /** Why the declaration may not be rectified, or null when it may: it must exist. */
    public static String checkBeforeRectify(Long pkid) {
        // Rectifying shares the invalidation rule, so a rule added to checkBeforeInvalid applies
        // here too.
        return checkBeforeInvalid(pkid);
    }
}
