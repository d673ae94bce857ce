package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;

/**
 * Templates and their fields.
 */
public class TemplateUtils {

    /**
     * The template of the type that is in force over the period (it starts on or before the
     * period's start and ends on or after its end, or never), with the extra filter; the one that
     * starts latest wins. Null config values do not narrow the search.
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate,
            String templateEntity, QFilter extraFilter) {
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
            filters.add(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate)));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(templateEntity, "id,number,content_tag,type,model,startdate,enddate",
                filters.toArray(new QFilter[0]));
        return java.util.Arrays.stream(found).max(Comparator.comparing(o -> o.getDate("startdate") == null ? new Date(0) : o.getDate("startdate")))
                .orElse(null);
    }

    /** The value as it is stored: the display form without thousands separators. */
    public static String dataFormatPreSave(String value, EntityField field) {
        String shown = DataFormatUtils.dataFormatByFieldType(value, field);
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
}
