// Stand-in of the host platform: a data set of flat rows (field name to value) from a query,
// filtered by a "field compare value" text and joined with another data set; read once by hasNext/next.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DataSet implements AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /** Rows that match "field cp value": cp is =, in (a value "[a, b]") or like (% any text). */
    public DataSet filter(String expr) {
        String[] parts = expr.trim().split("\\s+", 3);
        String value = parts.length > 2 ? parts[2] : "";
        List<String> values = value.startsWith("[") ? Arrays.asList(value.substring(1, value.length() - 1).split(",\\s*"))
                : Arrays.asList(value);
        Pattern like = Pattern.compile(Pattern.quote(value).replace("%", "\\E.*\\Q"));
        return new DataSet(rows.stream().filter(r -> {
            String v = String.valueOf(r.get(parts[0]));
            return "like".equalsIgnoreCase(parts[1]) ? like.matcher(v).matches() : values.contains(v);
        }).collect(Collectors.toList()));
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    /**
     * Does nothing in this stub; the platform's data set frees its query resources on close, so
     * callers still need to close it.
     */
    @Override
    public void close() {
    }

    /** An inner join on pairs of fields, giving the selected fields of both sides. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final List<String[]> on = new ArrayList<>();
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                for (Map<String, Object> r : right.rows) {
                    if (on.stream().allMatch(p -> String.valueOf(l.get(p[0])).equals(String.valueOf(r.get(p[1]))))) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (String f : fields) {
                            row.put(f, l.containsKey(f) ? l.get(f) : r.get(f));
                        }
                        result.add(row);
                    }
                }
            }
            return new DataSet(result);
        }
    }
}
