package kd.taxc.bdtaxr.common.declare.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The metadata behind declaration templates.
 */
public class TemplateFormulaServiceHelper {

    /**
     * The metadata (declaration table entities) of a template: the entities its template type
     * lists, entity name to entity number. Empty when the template or its type is not found.
     */
    public static Map<String, String> getMetaDataListByTmpId(long templateId) {
        Map<String, String> metadata = new LinkedHashMap<>();
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        if (template == null || template.getDynamicObject("type") == null) {
            return metadata;
        }
        // The type is matched by its number in tctb_template_type, not by id, so both entities
        // must carry the same number.
        DynamicObject type = BusinessDataServiceHelper.loadSingle("tctb_template_type", "entryentity.entityid,entryentity.entityname",
                new QFilter[]{new QFilter("number", "=", template.getString("type.number"))});
        if (type != null) {
            // Rows sharing an entity name overwrite one another and the last one wins. Otherwise
            // the row order is kept.
            type.getDynamicObjectCollection("entryentity").forEach(row -> metadata.put(row.getString("entityname"), row.getString("entityid")));
        }
        return metadata;
    }
}
