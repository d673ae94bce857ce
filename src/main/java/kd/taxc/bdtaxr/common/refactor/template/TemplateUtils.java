package kd.taxc.bdtaxr.common.refactor.template;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Templates and the entities (declaration tables) behind them.
 */
public class TemplateUtils {

    /** The entities of a template type, in the type's order: entity id to entity name; empty for an unknown type. */
    public static Map<String, String> queryEntityByTypeId(String templateType) {
        Map<String, String> entities = new LinkedHashMap<>();
        DynamicObject type = templateType == null ? null : BusinessDataServiceHelper.loadSingle(templateType, "tpo_template_type");
        if (type != null) {
            for (DynamicObject row : type.getDynamicObjectCollection("entryentity")) {
                entities.put(row.getString("entityid"), row.getString("entityname"));
            }
        }
        return entities;
    }
}
