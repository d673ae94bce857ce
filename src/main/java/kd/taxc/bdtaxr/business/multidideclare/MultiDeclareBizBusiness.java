package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * Multi-dimensional declarations and their history snapshots, by id.
 */
public class MultiDeclareBizBusiness {

    /** The declaration main row, from whichever model's main table holds it; null when none does. */
    public static DynamicObject queryMultiDeclareById(Long sbbid) {
        for (MultiTableEnum e : MultiTableEnum.values()) {
            DynamicObject main = BusinessDataServiceHelper.loadSingle(sbbid, e.getDeclareMainTable());
            if (main != null) {
                return main;
            }
        }
        return null;
    }

    /** The latest history snapshot (tpo_history_sbb) of a declaration; null when it has none. */
    public static DynamicObject queryMultiHisDecalreById(Long sbbid) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("tpo_history_sbb", "id,declareid,declaredata_tag,templateid",
                new QFilter[]{new QFilter("declareid", "=", sbbid)});
        return java.util.Arrays.stream(rows).max(Comparator.comparingLong(r -> r.getLong("id"))).orElse(null);
    }
}
