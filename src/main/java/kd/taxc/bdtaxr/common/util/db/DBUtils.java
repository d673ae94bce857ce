package kd.taxc.bdtaxr.common.util.db;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Plain SQL on a database route.
 */
public class DBUtils {

    /** The rows of a select on the tax route, one map a row, keyed by the upper-case column labels. */
    public static List<Map<String, Object>> query(String sql) {
        // The route is always "taxc" here. executeBatch takes its route by name instead.
        return DB.query(DBRoute.of("taxc"), sql);
    }

    /** A new id for a row of the table. */
    public static long getLongId(String table) {
        return DB.genLongId(table);
    }

    /** Runs the statement once per parameter row. */
    public static void executeBatch(String route, String sql, List<Object[]> params) {
        // Each Object[] binds the statement's placeholders in order, one execution per array.
        DB.executeBatch(DBRoute.of(route), sql, params);
    }
}
