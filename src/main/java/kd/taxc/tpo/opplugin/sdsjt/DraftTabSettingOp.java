/*
 * Registers a validator that rejects each record whose multi-valued taxation system field refers
 * to a system that is not currently valid, and otherwise rejects a record whose number matches a
 * system-preset provision tab. The validator loads the preset tab numbers and the valid taxation
 * system ids once, then checks every entity in the batch against them.
 */
package kd.taxc.tpo.opplugin.sdsjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DraftTabSettingOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Tabs flagged systemset = "1" are the presets; only their numbers are loaded for
                // the later match.
                DynamicObject[] tabs = BusinessDataServiceHelper.load("tpo_provision_tab", "number", new QFilter[]{new QFilter("systemset", "=", "1")});
                List<String> systemsetNumbers = Arrays.stream(tabs).map(o -> o.getString("number")).collect(Collectors.toList());
                List<String> numbers = Arrays.stream(tabs).map(o -> o.getString("number")).collect(Collectors.toList());
                List<Long> validTaxationsys = getValidTaxationsys();
                // Each entity is checked against the same lists loaded above, so the queries run
                // once per batch rather than once per entity.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) dynamicObject.get("taxationsys");
                    boolean hasInvalidSystem = Boolean.FALSE;
                    // Each invalid system adds its own message, so two invalid systems on one
                    // record give two errors.
                    for (DynamicObject obj : dynamicObjectCollection) {
                        long id = obj.getLong("fbasedataid.id");
                        if (!validTaxationsys.contains(id)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在有效的税收制度：%s", "DraftTabSettingOp_0", "taxc-tpo", new Object[0]), obj.getString("fbasedataid.name")));
                            hasInvalidSystem = Boolean.TRUE;
                        }
                    }
                    // A record with any invalid system skips the preset check and never gets that
                    // second error.
                    if(hasInvalidSystem){ continue;}

                    if (systemsetNumbers.contains(dynamicObject.getString("number"))) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("系统预设的数据不允许修改", "DraftTabSettingOp_1", "taxc-tpo", new Object[0])));
                    }
                }
            }
        });
    }

    /**
     * Queries the enabled systems whose activedate is not after now; expiry is checked in memory.
     */
    public List<Long> getValidTaxationsys(){
        List<Long> validIds = new ArrayList<>();
        QFilter filter = new QFilter("enable", "=", true).and("activedate", "<=", new Date());
        DynamicObject[] taxationSystems = BusinessDataServiceHelper.load("bd_taxationsys", "id,number,expdate", new QFilter[]{filter});
        for (DynamicObject bd : taxationSystems) {
            // 有效期截至
            if (bd.getDate("expdate") == null || bd.getDate("expdate").getTime() >= (new Date()).getTime()) {
                validIds.add(bd.getLong("id"));
            }
        }
        return validIds;
    }
}
