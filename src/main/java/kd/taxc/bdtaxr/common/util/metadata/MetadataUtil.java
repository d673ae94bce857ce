package kd.taxc.bdtaxr.common.util.metadata;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

/**
 * Entity metadata in the base library's terms.
 */
public class MetadataUtil {

    /** The fields of an entity and of its entries, with their names, types and columns, and the
     * entity's table; null for an unknown entity. */
    public static EntityInfo getEntityById(String entityNumber) {
        DynamicObjectType type;
        try {
            // An unknown number is expected to surface as IllegalArgumentException. Other
            // exceptions propagate.
            type = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (IllegalArgumentException e) {
            return null;
        }
        EntityInfo info = new EntityInfo();
        // The entity's alias is used as its table name.
        info.setTableName(type.getAlias());
        addFields(type, info.getFieldList());
        return info;
    }

    private static void addFields(DynamicObjectType type, List<EntityField> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            // Every property is cast to DynamicProperty. Any other kind throws ClassCastException.
            DynamicProperty property = (DynamicProperty) p;
            // Entries are flattened into the same list, nested entries included. The entry
            // property itself is not added.
            if (property.isEntry()) {
                addFields(property.getItemType(), fields);
                continue;
            }
            EntityField field = new EntityField();
            field.setFieldId(property.getName());
            // The display name is taken in the current locale.
            field.setFieldName(property.getDisplayName().getLocaleValue());
            // The type's name, as the platform names field types: Text, Decimal, MuliLangText, ...
            field.setFieldType("mltext".equals(property.getKind()) ? "MuliLangText"
                    : Character.toUpperCase(property.getKind().charAt(0)) + property.getKind().substring(1));
            // The column is the property's alias.
            field.setColumnName(property.getAlias());
            fields.add(field);
        }
    }

    /** The entity's own fields and its entries, as a select list for a load. */
    public static String getAllFieldToQuery(String entityNumber) {
        // The field names are joined with commas and no spaces.
        return String.join(",", TemplateUtils.getEntityFieldList(entityNumber));
    }
}
