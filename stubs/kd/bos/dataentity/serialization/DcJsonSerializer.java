// Stand-in of the host platform: writes an object as a JSON map tagged with its type's name, and
// reads such a map back into an object of one of the types the serializer was given.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {
    private static final String TYPE = "_Type_";
    private final List<IDataEntityType> types = new ArrayList<>();

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types.addAll(types);
    }

    /**
     * Binder ignored: no types, so deserializeFromMap always throws; the platform's resolves types
     * through it.
     */
    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public Map<String, Object> serializeToMap(Object value, Object option) {
        JSONObject map = JSON.parseObject(JSON.toJSONString(value));
        map.put(TYPE, value.getClass().getSimpleName());
        return map;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        for (IDataEntityType type : types) {
            if (type.getName().endsWith("." + map.get(TYPE))) {
                try {
                    return JSON.parseObject(JSON.toJSONString(map), Class.forName(type.getName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no registered type " + map.get(TYPE));
    }
}
