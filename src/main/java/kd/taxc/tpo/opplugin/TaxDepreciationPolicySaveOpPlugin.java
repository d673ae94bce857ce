/*
 * Validates depreciation policies before saving, in stages for each record. First, the tax area
 * must be among the available areas. Next, every entry row needs a well-formed validity range.
 * Finally, rows that share a class number must agree on the class name and must not overlap in
 * time. Each failing path adds one message and then jumps to the next record, so a record gets at
 * most one error. The label put into the messages depends on the entity key.
 */
package kd.taxc.tpo.opplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description: 折旧政策保存
 */
public class TaxDepreciationPolicySaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("taxationsys");
        e.getFieldKeys().add("taxarea");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // This label lets the nested row and group loops abandon the current record and
                // move on to the next one.
                records:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject object = dataEntity.getDataEntity();
                    DynamicObject taxarea = object.getDynamicObject("taxarea");
                    // Loaded inside the loop, so the available areas are fetched once per record
                    // rather than once per batch.
                    TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();
                    // A null or empty result fails every record, including a record that has no
                    // tax area.
                    if (taxareaTaxResult == null || CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u7a0e\u6536\u8f96\u533a\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u4fdd\u5b58\u3002", "TaxDepreciationPolicyPlugin_4", "taxc-tpo", new Object[0]));
                        continue;
                    }
                    // The record's area id is compared against each available item's "group.id",
                    // not against the item's own id.
                    List<Long> areaAvailableGroupIds = taxareaTaxResult.getData().stream().map(item -> item.getLong("group.id")).collect(Collectors.toList());
                    // A record without a tax area skips this membership check.
                    if (taxarea != null && !areaAvailableGroupIds.contains(taxarea.getLong("id"))) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u8be5\u7a0e\u6536\u8f96\u533a\u5df2\u7981\u7528\uff0c\u65e0\u6cd5\u4fdd\u5b58\u3002", "TaxDepreciationPolicyPlugin_4", "taxc-tpo", new Object[0]));
                        continue;
                    }
                    // A record without an entry collection skips all the row and group checks and
                    // passes.
                    if (object.containsProperty("entryentity")) {
                        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entryentity) {
                            Date startdate = row.getDate("startdate");
                            Date enddate = row.getDate("enddate");
                            // Validation of this record stops at the first bad row.
                            if (! checkDate(startdate, enddate, dataEntity))
                                continue records;
                        }
                        // Stays empty for any other entity key, which leaves the placeholders in
                        // the messages below blank.
                        String type = "";
                        if ("tpo_yb_depreciation".equals(this.getEntityKey())) {
                            //一般折旧
                            type = ResManager.loadKDString("\u7a0e\u52a1\u8d44\u4ea7\u7c7b\u522b", "TaxDepreciationPolicyPlugin_8", "taxc-tpo", new Object[0]);
                        }
                        else if ("tpo_js_depreciation".equals(this.getEntityKey())) {
                            //加速折旧
                            type = ResManager.loadKDString("\u52a0\u901f\u6298\u65e7\u7c7b\u522b", "TaxDepreciationPolicyPlugin_9", "taxc-tpo", new Object[0]);
                        }
                        // A single row cannot conflict with another row, so grouping only happens
                        // when there are two or more rows.
                        if (entryentity.size() > 1) {
                            //按照类别编码分组
                            Map<String, List<DynamicObject>> entryentityGroupByClassNumber = entryentity.stream().collect(Collectors.groupingBy(row -> row.getString("classnumber")));
                            for (Map.Entry<String, List<DynamicObject>> entry : entryentityGroupByClassNumber.entrySet()) {
                                // Within one class number, every row must carry the same class
                                // name. For example, two rows numbered "01" with names "A" and "B"
                                // fail, and the type label fills both placeholders of the message.
                                if (entry.getValue().size() > 1) {
                                    Map<String, List<DynamicObject>> entryentityGroupByClass = entry.getValue().stream().collect(Collectors.groupingBy(row -> row.getString("class")));
                                    if (entryentityGroupByClass.size() > 1) {
                                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8be5%1$s\u7f16\u7801\u4e0b\u5b58\u5728\u540d\u79f0\u4e0d\u540c\u7684%2$s\uff0c\u8bf7\u6838\u5bf9\u4fe1\u606f\u3002", "TaxDepreciationPolicyPlugin_2", "taxc-tpo", new Object[0]), type, type));
                                        continue records;
                                    }
                                }
                                // Runs for every group, including single-row groups, for which the
                                // list version of checkDate returns true at once.
                                if (! checkDate(entry.getValue())) {
                                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8be5%s\u5728\u6709\u6548\u671f\u5185\u5df2\u5b58\u5728\u6298\u65e7\u653f\u7b56\uff0c\u8bf7\u6838\u5bf9\u4fe1\u606f\u3002", "TaxDepreciationPolicyPlugin_3", "taxc-tpo", new Object[0]), type));
                                    continue records;
                                }
                            }
                        }
                    }
                }
            }

            // Rule for one row: the start date is required and must fall on the 1st of a month. An
            // end date is optional. When present, it must be the last day of its month and must
            // not be before the start date. Each failed rule adds its own error message.
            private boolean checkDate(Date skssqq, Date skssqz, ExtendedDataEntity dataEntity) {
                if (skssqq == null) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u6709\u6548\u671f\u8d77\u4e0d\u80fd\u4e3a\u7a7a\u3002", "TaxDepreciationPolicySaveOpPlugin_0", "taxc-tpo", new Object[0]));
                    return false;
                }
                //验证起始日期：必须是月初
                int dayOfDate = DateUtils.getDayOfDate(skssqq);
                // 如果：skssqq 不是月初，校验失败
                if (dayOfDate != 1) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u6709\u6548\u671f\u8d77\u5fc5\u987b\u662f\u6708\u521d\u3002", "TaxDepreciationPolicyPlugin_5", "taxc-tpo", new Object[0]));
                    return false;
                }
                if (skssqz != null) {
                    // Takes the day number of the end month's last date. In a 30-day month, only
                    // an end day of 30 passes.
                    int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(skssqz));
                    int endDay = DateUtils.getDayOfDate(skssqz);
                    //如果：skssqz 不是月末，校验失败
                    if (lastDayOfMonth != endDay) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u6709\u6548\u671f\u6b62\u5fc5\u987b\u662f\u6708\u672b\u3002", "TaxDepreciationPolicyPlugin_6", "taxc-tpo", new Object[0]));
                        return false;
                    }
                    // Checked only after both boundary rules have passed. For example, a start on
                    // the 1st of a month with an end on the last day of the previous month fails
                    // here.
                    if (skssqq.after(skssqz)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u6709\u6548\u671f\u8d77\u4e0d\u80fd\u5927\u4e8e\u6709\u6548\u671f\u6b62\u3002", "TaxDepreciationPolicyPlugin_7", "taxc-tpo", new Object[0]));
                        return false;
                    }
                }
                return true;
            }

            // Overlap check for the rows of one class number. It compares every ordered pair (i,
            // j), so each pair is tested twice, giving n*(n-1) helper calls; three rows mean six
            // calls. The scan returns false as soon as the helper returns false for any pair. Null
            // end dates are passed to the helper as they are.
            private boolean checkDate(List<DynamicObject> list) {
                if (list.size() > 1) {
                    for (int i = 0; i < list.size(); i++) {
                        Date startdate = list.get(i).getDate("startdate");
                        Date enddate = list.get(i).getDate("enddate");
                        for (int j = 0; j < list.size(); j++) {
                            // Skips comparing a row with itself, since its range would always
                            // coincide with its own.
                            if (i == j)
                                continue;
                            Date startdate2 = list.get(j).getDate("startdate");
                            Date enddate2 = list.get(j).getDate("enddate");
                            //验证时间区间是否重合
                            boolean flag = DateUtils.checkTimeRepeat(startdate, enddate, startdate2, enddate2);
                            if (!flag)
                                return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
