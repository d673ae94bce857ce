package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Declaration services of the base library.
 */
public class DeclareServiceHelper {

    private static final String SBB_NO_PREFIX = "SBB";

    /**
     * The last serial handed out by this process. It keeps numbers rising even while earlier ones
     * are not saved yet.
     */
    private static long lastSerial;

    /**
     * A new declaration number (申报表编号) for the entity: "SBB" and an eight-digit serial above
     * every number the entity holds and every number given before, so numbers given for a batch
     * that is saved later do not repeat.
     */
    public static String generateSBBNo(String entityName) {
        long max = lastSerial;
        QFilter filter = new QFilter("billno", "like", SBB_NO_PREFIX + "%");
        for (DynamicObject row : QueryServiceHelper.query(entityName, "billno", new QFilter[]{filter})) {
            // A number whose remainder is not all digits is skipped, e.g. "SBB0007a" never raises
            // the maximum.
            String serial = row.getString("billno").substring(SBB_NO_PREFIX.length());
            if (serial.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(serial));
            }
        }
        lastSerial = max + 1;
        // Pads to eight digits: serial 42 gives "SBB00000042". A serial longer than eight digits
        // is written in full.
        return SBB_NO_PREFIX + String.format("%08d", lastSerial);
    }
}
