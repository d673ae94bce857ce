// Stand-in of the host platform: the filter columns of an entity: each header field, and for a
// base-data reference also its number and name; every column offers every compare type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.CompareTypeDto;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isEntry() || p.isMulRef() || "id".equals(p.getName())) {
                continue;
            }
            columns.add(column(p.getName(), p.getKind()));
            if (p.isRef()) {
                columns.add(column(p.getName() + ".number", p.getKind()));
                columns.add(column(p.getName() + ".name", p.getKind()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String type) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", fieldName);
        column.put("type", type);
        column.put("compareTypes", CompareTypeDto.all());
        return column;
    }
}
