package kd.taxc.bdtaxr.common.refactor.template;

import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Helpers for templates and the entities behind them.
 */
public class TemplateUtils {

    /** The field keys of an entity (entries included). */
    public static List<String> getEntityFieldList(String entityKey) {
        return MetadataUtil.getEntityById(entityKey).getFieldList().stream().map(EntityField::getFieldId).collect(Collectors.toList());
    }

    /** A displayed value as it is saved: a decimal without its thousands separators. */
    public static String dataFormatPreSave(String value, EntityField field) {
        return value != null && field != null && "Decimal".equals(field.getFieldType()) ? value.replace(",", "") : value;
    }
}
