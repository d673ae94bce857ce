/*
 * Blocks deleting a depreciation policy when any of its entry rows is referenced elsewhere. The
 * entry collection is requested before the data is loaded so that row ids can be read. The
 * validator fetches the referenced entry ids once for the whole batch. It then raises a fatal
 * error for each record that has at least one row id in that list.
 */
package kd.taxc.tpo.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.tpo.business.depreciation.TaxDepreciationServiceHelper;

/**
 * @Description: 折旧政策删除
 */
public class TaxDepreciationPolicyDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the entry rows so that the validator can read their ids when it checks for
        // references.
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Fetched once, outside the loop, and shared by every record in the batch.
                List<Long> citedEntryIds = TaxDepreciationServiceHelper.isCiteDepreciationPolicyEntryId();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
                    //分录ID
                    List<Long> entryIds = entries.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
                    // A record with no rows never matches and passes. For example, rows with ids
                    // {5, 9} and referenced ids {9} produce the error.
                    boolean isCited = citedEntryIds.stream().anyMatch(entryIds::contains);
                    if (isCited) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("删除失败，不可删除被引用数据。", "TaxDepreciationPolicyDeleteOpPlugin_0", "taxc-tpo", new Object[0]));
                    }
                }
            }
        });
    }
}
