// Stand-in of the host platform: writes preset-data scripts, one INSERT statement for each row that
// a select of the given columns and condition finds in a table (kd.bos.host.Tables). The result
// map holds the script under "sql" ("" when no row is found). Long-text columns are written into
// the statements like the others, so no "xml" files are returned; an order is not supported.
package kd.bos.sqlscript;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.host.Tables;

public class PreInsDataScriptBuilder {
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
            String order, String textFields) {
        if (order != null && !order.trim().isEmpty()) {
            throw new UnsupportedOperationException("order " + order);
        }
        List<Map<String, Object>> rows = Tables.select("select " + fields + " from " + table
                + (where == null || where.trim().isEmpty() ? "" : " where " + where));
        StringBuilder sql = new StringBuilder();
        for (Map<String, Object> row : rows) {
            sql.append("INSERT INTO ").append(table).append(" (").append(String.join(",", row.keySet())).append(") VALUES (")
                    .append(row.values().stream().map(PreInsDataScriptBuilder::literal).collect(Collectors.joining(","))).append(");\n");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        return result;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        String text = v instanceof Boolean ? ((Boolean) v ? "1" : "0")
                : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
