package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;

/**
 * Templates and their fields. In a cross-table template a cell names a field of a line of a
 * declaration table as table#line#field (its key) or tableName#lineName#fieldName (as the designer
 * shows it).
 */
public class TemplateUtils {

    /**
     * The template of the type that is in force over the period (it starts on or before the
     * period's start and ends on or after its end, or never), with the extra filter; the one that
     * starts latest wins. Null config values do not narrow the search.
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate,
            String templateEntity, QFilter extraFilter) {
        // Each filter is added only when its value is given, so a null narrows nothing.
        List<QFilter> filters = new ArrayList<>();
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        if (templateType != null) {
            filters.add(new QFilter("type", "=", templateType));
        }
        if (startDate != null) {
            filters.add(new QFilter("startdate", "<=", startDate));
        }
        if (endDate != null) {
            // A template with no end date is open-ended and always passes.
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate)));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(templateEntity, "id,number,content_tag,type,model,startdate,enddate",
                filters.toArray(new QFilter[0]));
        // A null start date counts as the epoch, so it loses to any dated template. Stream.max
        // keeps the first of equal ones. Null when nothing matches.
        return java.util.Arrays.stream(found).max(Comparator.comparing(o -> o.getDate("startdate") == null ? new Date(0) : o.getDate("startdate")))
                .orElse(null);
    }

    /** The value as it is stored: the display form without thousands separators. */
    public static String dataFormatPreSave(String value, EntityField field) {
        String shown = DataFormatUtils.dataFormatByFieldType(value, field);
        // Only commas are removed: "1,234.50" becomes "1234.50".
        return shown == null ? null : shown.replace(",", "");
    }

    /** The field names of an entity. */
    public static List<String> getEntityFieldList(String entityId) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            names.add(p.getName());
        }
        return names;
    }

    /** The entities of a template type, in the type's order: entity id to entity name; empty for an unknown type. */
    public static Map<String, String> queryEntityByTypeId(String templateType) {
        Map<String, String> entities = new LinkedHashMap<>();
        // The type is loaded by templateType as its primary key.
        DynamicObject type = templateType == null ? null : BusinessDataServiceHelper.loadSingle(templateType, "tpo_template_type");
        if (type != null) {
            for (DynamicObject row : type.getDynamicObjectCollection("entryentity")) {
                entities.put(row.getString("entityid"), row.getString("entityname"));
            }
        }
        return entities;
    }

    /** The fields of the entities (entity id to entity name): key to the name the designer shows. */
    public static Map<String, String> getAllEntityFieldMap(Map<String, String> entities) {
        Map<String, String> names = new LinkedHashMap<>();
        getAllEntityShow(entities).forEach((key, field) -> names.put(key, field.getFieldName()));
        return names;
    }

    /** The fields of the entities (entity id to entity name) by key, named as the designer shows them. */
    public static Map<String, EntityField> getAllEntityShow(Map<String, String> entities) {
        Map<String, EntityField> fields = new LinkedHashMap<>();
        // Keys begin with the entity id, so fields of different entities do not overwrite each
        // other.
        entities.forEach((entityId, entityName) -> fields.putAll(getEntityFieldMap(entityId, "#", entityName)));
        return fields;
    }

    /**
     * The fields of a declaration table by key (table, line and field joined by the separator): a
     * line is a choice of its "ewblxh" combo, a field any other than id, ewblxh, ewblname and sbbid.
     * A field's name is joined the same way from the table name, the line name and the field name;
     * without a table name it starts at the line name.
     */
    public static Map<String, EntityField> getEntityFieldMap(String entityId, String separator, String entityName) {
        Map<String, EntityField> fields = new LinkedHashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        IDataEntityProperty lines = type.getProperties().get("ewblxh");
        // An entity without an "ewblxh" combo yields no fields.
        for (ValueMapItem line : lines instanceof ComboProp ? ((ComboProp) lines).getComboItems() : new ArrayList<ValueMapItem>()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!Arrays.asList("id", "ewblxh", "ewblname", "sbbid").contains(p.getName())) {
                    EntityField field = new EntityField();
                    field.setEntityId(entityId);
                    field.setFieldId(p.getName());
                    // With "#", table name "T", line "L1" and field "Amount", the name is
                    // "T#L1#Amount". The key uses the line's value and the field's code instead.
                    field.setFieldName((entityName == null ? "" : entityName + separator) + line.getName().getLocaleValue()
                            + separator + p.getDisplayName().getLocaleValue());
                    fields.put(entityId + separator + line.getValue() + separator + p.getName(), field);
                }
            }
        }
        return fields;
    }
}
