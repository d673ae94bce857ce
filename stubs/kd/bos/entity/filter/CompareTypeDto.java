// Stand-in of the host platform: a compare type that a filter column offers. The stand-in's own
// table of ids, each with the query operator it stands for.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompareTypeDto {
    private static final Map<String, String> OPERATORS = new LinkedHashMap<>();

    static {
        OPERATORS.put("67", "=");
        OPERATORS.put("83", "!=");
        OPERATORS.put("17", "in");
        OPERATORS.put("34", "not in");
        OPERATORS.put("58", "like");
        OPERATORS.put("59", "is null");
        OPERATORS.put("60", "is not null");
        OPERATORS.put("105", ">=");
        OPERATORS.put("106", "<=");
    }

    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Every compare type, as a new list that its column may narrow. */
    public static List<CompareTypeDto> all() {
        List<CompareTypeDto> list = new ArrayList<>();
        OPERATORS.keySet().forEach(id -> list.add(new CompareTypeDto(id)));
        return list;
    }

    public static String operatorOf(String id) {
        String cp = OPERATORS.get(id);
        if (cp == null) {
            throw new IllegalArgumentException("no compare type " + id);
        }
        return cp;
    }

    @Override
    public String toString() {
        return id;
    }
}
