// Stand-in of the host platform: the store seen as database tables, for plain SQL selects.
// A table is a metadata file named after it: {"table": {"of": entity, "entry": key or absent,
// "columns": {column: field}, "locale": id}}. The rows of an entry table are the entry rows, its
// column "fid" the header's id; a "locale" table holds the entity's multi-language texts in that
// locale, with "fpkid" the row's id. Reads: select columns (or *, "col as alias") from one table,
// where a condition of =, !=, <>, <, <=, >, >=, [not] in (values or a select), is [not] null,
// and, or and brackets. Result rows are keyed by upper-case column labels.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parses each where clause with a small recursive-descent reader over its tokens; unlike a
 * database, it has no joins, LIKE, BETWEEN, ORDER BY, GROUP BY or functions, and such statements
 * end in an error.
 */
public final class Tables {
    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.*?))?\\s*;?\\s*");
    private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|(\\w+)|(>=|<=|!=|<>|[=<>(),*]))");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Tables(String text) {
        Matcher m = TOKEN.matcher(text);
        int end = 0;
        while (m.find() && m.start() == end) {
            tokens.add(m.group().trim());
            end = m.end();
        }
        if (text.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("SQL syntax error at: " + text.substring(end));
        }
    }

    /** The table's definition; an error for a table the metadata does not know. */
    public static JSONObject table(String name) {
        String id = name.toLowerCase();
        JSONObject table = Metadata.exists(id) ? Metadata.of(id).raw().getJSONObject("table") : null;
        if (table == null) {
            throw new IllegalArgumentException("no table " + name);
        }
        return table;
    }

    /** The rows of a table, each keyed by its lower-case column names, in the table's column order. */
    public static List<Map<String, Object>> rows(String name) {
        JSONObject table = table(name);
        String entry = table.getString("entry");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject header : DataStore.get().load(table.getString("of"))) {
            for (DynamicObject row : entry == null ? java.util.Collections.singletonList(header) : header.getDynamicObjectCollection(entry)) {
                Map<String, Object> values = new LinkedHashMap<>();
                if (table.containsKey("locale")) {
                    values.put("fpkid", row.getPkValue());
                    values.put("flocaleid", table.getString("locale"));
                }
                if (entry != null) {
                    values.put("fid", header.getPkValue());
                }
                table.getJSONObject("columns").forEach((column, field) -> {
                    Object v = row.getRaw((String) field);
                    values.put(column.toLowerCase(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                });
                rows.add(values);
            }
        }
        return rows;
    }

    /** Runs a select; the rows keyed by the upper-case labels of the selected columns. */
    public static List<Map<String, Object>> select(String sql) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("statement not run: " + sql);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows(m.group(2))) {
            if (m.group(3) == null || new Tables(m.group(3)).condition(row)) {
                Map<String, Object> out = new LinkedHashMap<>();
                for (String column : m.group(1).split(",")) {
                    String[] parts = column.trim().split("(?i)\\s+as\\s+");
                    if ("*".equals(parts[0])) {
                        row.forEach((k, v) -> out.put(k.toUpperCase(), v));
                    } else if (!row.containsKey(parts[0].toLowerCase())) {
                        throw new IllegalArgumentException("no column " + parts[0] + " in " + m.group(2));
                    } else {
                        out.put(parts[parts.length - 1].toUpperCase(), row.get(parts[0].toLowerCase()));
                    }
                }
                result.add(out);
            }
        }
        return result;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("SQL ends too early: " + String.join(" ", tokens));
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean condition(Map<String, Object> row) {
        boolean value = or(row);
        if (pos != tokens.size()) {
            throw new IllegalArgumentException("SQL syntax error at: " + tokens.get(pos));
        }
        return value;
    }

    private boolean or(Map<String, Object> row) {
        boolean value = and(row);
        while (accept("or")) {
            value |= and(row);
        }
        return value;
    }

    private boolean and(Map<String, Object> row) {
        boolean value = comparison(row);
        while (accept("and")) {
            value &= comparison(row);
        }
        return value;
    }

    private boolean comparison(Map<String, Object> row) {
        if (accept("(")) {
            boolean value = or(row);
            expect(")");
            return value;
        }
        Object left = operand(row);
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return (left == null) != not;
        }
        boolean not = accept("not");
        if (accept("in")) {
            expect("(");
            List<Object> values = new ArrayList<>();
            if (pos < tokens.size() && "select".equalsIgnoreCase(tokens.get(pos))) {
                int start = pos;
                for (int depth = 0; depth > 0 || !")".equals(tokens.get(pos)); pos++) {
                    depth += "(".equals(tokens.get(pos)) ? 1 : ")".equals(tokens.get(pos)) ? -1 : 0;
                }
                // The subquery runs on its own against its own table, so a column of the outer row
                // inside it fails as an unknown column, unlike SQL's correlated subqueries; only
                // the first selected column of each result row is used, where SQL rejects a
                // subquery of more than one column.
                for (Map<String, Object> r : select(String.join(" ", tokens.subList(start, pos)))) {
                    values.add(r.values().iterator().next());
                }
            } else {
                do {
                    values.add(operand(row));
                } while (accept(","));
            }
            expect(")");
            // A NOT IN list or subquery that holds a null still gives true when no other value
            // matches, whereas in SQL the null makes the test unknown and drops the row; a null
            // left side gives false for both IN and NOT IN, as in SQL.
            return left != null && values.stream().anyMatch(v -> v != null && Values.compare(left, v) == 0) != not;
        }
        String op = next();
        Object right = operand(row);
        if (left == null || right == null) {
            return false;
        }
        int c = Values.compare(left, right);
        switch (op) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            default:
                throw new IllegalArgumentException("SQL syntax error at: " + op);
        }
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("SQL: " + word + " expected in " + String.join(" ", tokens));
        }
    }

    private Object operand(Map<String, Object> row) {
        String t = next();
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(t);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if (!row.containsKey(t.toLowerCase())) {
            throw new IllegalArgumentException("no column " + t);
        }
        return row.get(t.toLowerCase());
    }
}
