package kd.taxc.bdtaxr.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The base library's rule service (served to the tax applications): a fetch rule (bdtaxr_rule_set)
 * reads the rows of its source entity, of the organisation asked for when it names an
 * organisation field, and maps each row to cell keys by its field map (JSON, "entity#field": source
 * field): row n gets the keys "entity#n#field".
 */
public class RuleCalculateService {

    public List<Map<String, Object>> batchRuleCalService(String paramsJson, Long ruleId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bdtaxr_rule_set");
        if (rule == null) {
            return rows;
        }
        JSONObject fieldMap = JSON.parseObject(rule.getString("fieldmap"));
        String orgField = rule.getString("orgfield");
        String orgId = JSON.parseObject(paramsJson).getString("orgId");
        // No filter, so every row of the source entity is read, unless the rule names an
        // organisation field and orgId is all digits. An empty orgId counts as absent.
        QFilter[] filters = orgField == null || orgField.isEmpty() || orgId == null || !orgId.matches("\\d+") ? new QFilter[0]
                : new QFilter[]{new QFilter(orgField, "=", Long.valueOf(orgId))};
        // The queried fields are the field map's values. Rows come back ordered by id, and that
        // order fixes their numbering from 1.
        for (DynamicObject source : QueryServiceHelper.query(rule.getString("entity"), String.join(",", fieldMap.values()
                .stream().map(Object::toString).toArray(String[]::new)), filters, "id")) {
            Map<String, Object> row = new LinkedHashMap<>();
            int index = rows.size() + 1;
            // Every key needs a '#'. Only the text up to the first '#' and from the last '#' is
            // kept, so for row 2 both "a#b" and "a#x#b" become "a#2#b".
            fieldMap.forEach((key, field) -> row.put(key.substring(0, key.indexOf('#') + 1) + index + key.substring(key.lastIndexOf('#')),
                    source.get(field.toString())));
            rows.add(row);
        }
        return rows;
    }
}
