// Stand-in of the host platform: plain SQL on the store's tables (see kd.bos.host.Tables).
package kd.bos.db;

import java.util.List;
import java.util.Map;

import kd.bos.host.Tables;

public class DB {
    /** The rows a select gives, keyed by the upper-case column labels. */
    public static List<Map<String, Object>> query(DBRoute route, String sql) {
        return Tables.select(sql);
    }
}
