package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;

/**
 * The taxpayer (main table) part of a multi-dimensional declaration: the organisation's cells,
 * the values of a new main row, and the main row of an organisation, type and period.
 */
public class YbnsrService {

    /** The organisation's name and number, as the cells "<mainTable>#orgname" and "#orgnumber". */
    public static Map<String, String> getOrgInfoById(long orgId, long taxSystem, String mainTable, Map<String, Object> extendParams) {
        Map<String, String> map = new HashMap<>(4);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null) {
            map.put(mainTable + "#orgname", org.getString("name"));
            map.put(mainTable + "#orgnumber", org.getString("number"));
        }
        return map;
    }

    /** The main-table cells of a declaration being made: its id, number, organisation, type, period and template. */
    public static Map<String, String> createMutiCnDeclareMain(Long modelId, String sbbId, String billNo, String templateType,
                                                              String orgId, String skssqq, String skssqz, boolean withOrgInfo,
                                                              Map<String, Object> extendParams, Long templateId) {
        String mainTable = MultiTableEnum.getDeclareTable(modelId).getMainTable();
        Map<String, String> map = new HashMap<>(16);
        map.put(mainTable + "#id", sbbId);
        map.put(mainTable + "#billno", billNo);
        map.put(mainTable + "#org", orgId);
        map.put(mainTable + "#templatetype", templateType);
        map.put(mainTable + "#skssqq", skssqq);
        map.put(mainTable + "#skssqz", skssqz);
        map.put(mainTable + "#templateid", String.valueOf(templateId));
        if (withOrgInfo && orgId != null && orgId.matches("\\d+")) {
            map.putAll(getOrgInfoById(Long.parseLong(orgId), 0L, mainTable, extendParams));
        }
        return map;
    }

    /** The main row of the organisation, template type and period; null when there is none. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, long orgId, String templateType, String skssqq,
                                                      String skssqz, Map<String, Object> extendParams) {
        return BusinessDataServiceHelper.loadSingle(mainTable, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("templatetype", "=", templateType), new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)});
    }
}
