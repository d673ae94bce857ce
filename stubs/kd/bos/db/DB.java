// Stand-in of the host platform: plain SQL on the store's tables. Ids come from the store's
// sequence. A table is a metadata file named after it ({"table": {"of": entity, "entry": key or
// absent, "columns": {column: field}}}, the column "fid" of an entry being the header's id; see
// kd.bos.host.Tables). An insert goes into the entity or entry that the table maps; a select reads
// the table's rows; other statements are not run.
package kd.bos.db;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Metadata;
import kd.bos.host.Tables;

public class DB {
    private static final Pattern INSERT = Pattern.compile("(?i)\\s*insert\\s+into\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*values.*");

    public static long genLongId(String table) {
        return DataStore.get().nextId();
    }

    /** The rows a select gives, keyed by the upper-case column labels. */
    public static List<Map<String, Object>> query(DBRoute route, String sql) {
        return Tables.select(sql);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher m = INSERT.matcher(sql);
        // Any statement other than an insert throws here, while the platform's batch runs any
        // statement it is given.
        if (!m.matches()) {
            throw new UnsupportedOperationException("statement not run: " + sql);
        }
        JSONObject table = Tables.table(m.group(1));
        String[] columns = m.group(2).split(",");
        for (Object[] row : params) {
            JSONObject values = new JSONObject();
            for (int i = 0; i < columns.length; i++) {
                values.put(columns[i].trim().toLowerCase(), row[i]);
            }
            String entry = table.getString("entry");
            DynamicObject target = entry == null ? new DynamicObject(Metadata.of(table.getString("of")).type())
                    : DataStore.get().loadReference(table.getString("of"), values.get("fid"));
            DynamicObject filled = entry == null ? target : target.getDynamicObjectCollection(entry).addNew();
            table.getJSONObject("columns").forEach((column, field) -> filled.set((String) field, values.get(column)));
            DataStore.get().save(target);
        }
    }
}
