// Stand-in of the host platform: a filter on a field path (dotted paths, entries and references
// included), joined with others by and/or, and evaluated against the rows of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (Object[] n : nest) {
            copy.nest.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter[] recombine() {
        return toArray();
    }

    /** Whether a stored row matches; entry rows in bound stand for the current row of that entry. */
    public boolean matches(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean result = matchesSelf(row, bound);
        for (Object[] n : nest) {
            boolean other = ((QFilter) n[1]).matches(row, bound);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject row, Map<String, DynamicObject> bound) {
        if ("1".equals(property) && "=".equals(cp)) {
            return Values.compare(1, value) == 0;
        }
        List<Object> found = Paths.resolve(row, property, bound);
        switch (cp) {
            case "!=":
            case "<>":
                return found.stream().noneMatch(v -> Values.compare(v, value) == 0);
            case "not in":
                return found.stream().noneMatch(v -> Values.asList(value).stream().anyMatch(x -> Values.compare(v, x) == 0));
            case "is not null":
                return found.stream().anyMatch(v -> !empty(v));
            case "is null":
                return found.stream().allMatch(QFilter::empty);
            default:
                return found.stream().anyMatch(this::test);
        }
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    private boolean test(Object v) {
        switch (cp) {
            case "=":
                return Values.compare(v, value) == 0;
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return Values.asList(value).stream().anyMatch(x -> Values.compare(v, x) == 0);
            case "like":
            case "ftlike":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && (cp.equals("like") ? v.toString().matches(regex)
                        : v.toString().contains(String.valueOf(value).replace("%", "")));
            default:
                throw new UnsupportedOperationException("compare type " + cp);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] n : nest) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
