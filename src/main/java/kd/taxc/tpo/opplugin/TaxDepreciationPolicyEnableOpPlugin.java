/*
 * Rejects enabling a depreciation policy in two cases: the helper reports a matching enabled
 * policy for the same tax system and tax area, or an earlier record in the same batch has that
 * pair. The tax system and tax area are requested before loading. For each record, the validator
 * builds a key of the form "systemId_areaId", asks the helper about stored policies, and keeps
 * every key in a set so that later records in the batch are compared against earlier ones.
 */
package kd.taxc.tpo.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tpo.business.depreciation.TaxDepreciationServiceHelper;

/**
 * @Description: 折旧政策启用
 */
public class TaxDepreciationPolicyEnableOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields feed the per-record key and the helper query below.
        e.getFieldKeys().add("taxationsys");
        e.getFieldKeys().add("taxarea");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                //税制和辖区组合
                Set<String> taxKeys = new HashSet<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    String entityKey = this.getEntityKey();
                    // Any entity key other than "tpo_js_depreciation" gets "ybzj", so only that
                    // one key selects the other policy kind.
                    String depreciationtype = "tpo_js_depreciation".equals(entityKey) ? "jszj" : "ybzj";
                    //政策编号
                    String number = object.getString("number");
                    DynamicObject taxationsys = object.getDynamicObject("taxationsys");
                    DynamicObject taxarea = object.getDynamicObject("taxarea");
                    // A missing reference becomes 0, so a record with system 100 and no tax area
                    // gets the key "100_0".
                    Long taxationsysId = taxationsys != null ? taxationsys.getLong("id") : 0L;
                    Long taxareaId = taxarea != null ? taxarea.getLong("id") : 0L;
                    String taxKey = taxationsysId + "_" + taxareaId;
                    //验证是否已经存在启用的一般折旧政策
                    boolean isexist = TaxDepreciationServiceHelper.isExistDepreciation(entityKey, number, taxationsysId, taxareaId, depreciationtype);
                    //如果已经存在
                    if (isexist) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u76f8\u540c\u7a0e\u5236\u548c\u8f96\u533a\u5df2\u5b58\u5728\u53ef\u7528\u7684\u7a0e\u52a1\u4e00\u822c\u6298\u65e7\u653f\u7b56\u3002", "TaxDepreciationPolicyEnableOpPlugin_0", "taxc-tpo", new Object[0]));
                    }
                    else {
                        //如果一次批量多条数据：根据税制和辖区验证
                        if (taxKeys.contains(taxKey)) {
                            // Reached only when the stored-policy check passed, so a record gets
                            // at most one of the two errors.
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u542f\u7528\u5931\u8d25\uff0c\u76f8\u540c\u7a0e\u5236\u548c\u8f96\u533a\u5df2\u5b58\u5728\u53ef\u7528\u7684\u7a0e\u52a1\u4e00\u822c\u6298\u65e7\u653f\u7b56\u3002", "TaxDepreciationPolicyEnableOpPlugin_0", "taxc-tpo", new Object[0]));
                        }
                    }
                    // The key is added even for a rejected record. A third record with the same
                    // pair is therefore also rejected, while the first record with that pair in
                    // the batch is never rejected by the batch check.
                    taxKeys.add(taxKey);

                }
            }
        });
    }
}
