// Stand-in of the host platform: reads one metadata file per form or entity id
// (src/main/resources/metadata/<id>.json): its fields, controls, plug-ins and operations.
// "captions" gives field captions, "combos" the choices of a "combo" field ({value: name}); a list's "commonFilter" and "schemeFilter" give its filter panel.
// A form may also say "base": true (opened with a base-data parameter) and bind toolbar items to
// operations ("items": {item: operation}).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new ConcurrentHashMap<>();

    private final String id;
    private final JSONObject raw;
    private final MainEntityType type;
    private boolean aliased;

    private Metadata(String id, JSONObject raw) {
        this.id = id;
        this.raw = raw;
        this.type = new MainEntityType(id);
        type.addProperty(new DynamicProperty("id", "long", null, null));
        addFields(type, raw.getJSONObject("fields"));
        section("captions").forEach((field, caption) -> type.findOwner(field).getProperty(field).setDisplayName(caption.toString()));
    }

    public static boolean exists(String id) {
        return CACHE.containsKey(id) || Metadata.class.getResource("/metadata/" + id + ".json") != null;
    }

    public static Metadata of(String id) {
        return CACHE.computeIfAbsent(id, key -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + key);
                }
                return new Metadata(key, JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A field is "text", "mltext" (multi-language text), "int", "long", "decimal", "date", "boolean", "basedata:ENTITY",
     * "mulbasedata:ENTITY", or an object of fields for an entry. */
    private void addFields(DynamicObjectType owner, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(f.getKey());
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("seq", "int", null, null));
                addFields(rowType, (JSONObject) f.getValue());
                owner.addProperty(new DynamicProperty(f.getKey(), "entry", null, rowType));
                continue;
            }
            String[] kind = f.getValue().toString().split(":");
            DynamicObjectType rowType = null;
            if ("mulbasedata".equals(kind[0])) {
                rowType = new DynamicObjectType(f.getKey());
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", "basedata", kind[1], null));
            }
            if ("combo".equals(kind[0])) {
                ComboProp combo = new ComboProp(f.getKey());
                section("combos").getJSONObject(f.getKey()).forEach((value, name) ->
                        combo.getComboItems().add(new ValueMapItem(value, new LocaleString(name.toString()))));
                owner.addProperty(combo);
                continue;
            }
            owner.addProperty(new DynamicProperty(f.getKey(), kind[0], kind.length > 1 ? kind[1] : null, rowType));
        }
    }

    public String id() {
        return id;
    }

    public JSONObject raw() {
        return raw;
    }

    public MainEntityType type() {
        if (!aliased) {
            aliased = true;
            alias();
        }
        return type;
    }

    /** An entity is stored in the table "t_" + its id when a table file of that name maps it
     * (see Tables): the type and its fields get the table's and columns' names. */
    private void alias() {
        JSONObject table = exists("t_" + id) ? of("t_" + id).raw().getJSONObject("table") : null;
        if (table != null && id.equals(table.getString("of")) && !table.containsKey("entry") && !table.containsKey("locale")) {
            type.setAlias("t_" + id);
            table.getJSONObject("columns").forEach((column, field) -> {
                if (type.getProperty((String) field) != null) {
                    type.getProperty((String) field).setAlias(column);
                }
            });
        }
    }

    public JSONObject section(String name) {
        JSONObject s = raw.getJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    public String controlType(String key) {
        return section("form").getJSONObject("controls") == null ? null
                : section("form").getJSONObject("controls").getString(key);
    }

    public JSONObject operation(String key) {
        JSONObject ops = raw.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }
}
