package kd.taxc.bdtaxr.common.util;

import kd.bos.db.DB;

/**
 * New unique row ids.
 */
public class UUID {
    public static long randomUUID() {
        return DB.genLongId("t_bdtaxr_uuid");
    }
}
