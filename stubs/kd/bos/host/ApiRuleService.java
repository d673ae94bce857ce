// Stand-in of the tax applications' rule service (ApiRuleService of tcvat and tccit), which the
// host serves to this module through DispatchServiceHelper. saveRule stores a rule handed in (a
// downloaded copy) as a new rule of its own form, numbered by its new id when it has no number.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ApiRuleService {
    /** source: the caller's mark of where the rule comes from ("1" from a download); not kept. */
    public TaxResult<DynamicObject> saveRule(DynamicObject rule, String source) {
        rule.set("id", DataStore.get().nextId());
        String number = rule.getString("number");
        if (number == null || number.trim().isEmpty()) {
            rule.set("number", rule.getPkValue().toString());
        }
        DataStore.get().save(rule);
        return TaxResult.success(rule);
    }
}
