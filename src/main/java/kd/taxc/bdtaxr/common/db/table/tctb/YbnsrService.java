package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Taxpayer information and the main records of multi-dimensional declarations.
 */
public class YbnsrService {

    /** The organisation's name and number as the declaration's taxpayer cells ("mainTable#nsrmc", "mainTable#nsrsbh"). */
    public static Map<String, String> getOrgInfoById(long orgId, long taxSystem, String mainTable, Map<String, Object> extendParams) {
        // Returns an empty map, never null, when the organisation is not found.
        Map<String, String> info = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null) {
            // Keys carry the main entity as a prefix, e.g. "tpo_tsd001_declare_main" gives
            // "tpo_tsd001_declare_main#nsrmc".
            info.put(mainTable + "#nsrmc", org.getString("name"));
            info.put(mainTable + "#nsrsbh", org.getString("number"));
        }
        return info;
    }

    /** The taxpayer values of a declaration's main record, by field name; a value not known yet is left out. */
    public static Map<String, String> createMutiCnDeclareMain(Long modelId, String sbbId, String billNo, String templateType,
            String orgId, String skssqq, String skssqz, boolean withOrg, Map<String, Object> extendParams, Long templateId) {
        Map<String, String> values = new HashMap<>();
        values.put("id", sbbId);
        values.put("billno", billNo);
        values.put("templatetype", templateType);
        values.put("org", orgId);
        values.put("skssqq", skssqq);
        values.put("skssqz", skssqz);
        // String.valueOf writes a null templateId as the text "null", which the null sweep below
        // keeps.
        values.put("templateid", String.valueOf(templateId));
        // orgId may arrive as the text "null", and the organisation is loaded only for any other
        // value. Long.valueOf throws on other non-numeric text.
        if (withOrg && orgId != null && !"null".equals(orgId)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgId), "bos_org");
            values.put("nsrmc", org == null ? null : org.getString("name"));
        }
        // Drops every null value, such as a missing period or an unfound organisation's name, so
        // callers see absent keys instead of nulls.
        values.values().removeIf(Objects::isNull);
        return values;
    }

    /** The declaration of the organisation, template type and period; null when there is none. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String templateType, String skssqq,
            String skssqz, Map<String, Object> extendParams) {
        // Period strings are parsed to dates before comparing. Only id is selected, so the
        // returned object carries just that field.
        return BusinessDataServiceHelper.loadSingle(mainTable, "id", new QFilter[]{new QFilter("org", "=", orgId),
            new QFilter("templatetype", "=", templateType), new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)),
            new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz))});
    }
}
