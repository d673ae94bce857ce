/*
 * Opens the rule that a download history row came from, read-only in a new main tab, when a
 * hyperlink in the history list is clicked. The handler takes the clicked row's id and reads the
 * history record's sourserule id. It then reads that rule's group and ruledetail_tag from tpo_rule
 * and resolves the target form through the group's RuleTypeStrategyEnum entry. The detail tag goes
 * to the opened form, along with any operateSource this list was opened with. A missing history
 * record, a missing rule or a blank form id ends the click without any message.
 */
package kd.taxc.tpo.formplugin.rule;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.common.enums.RuleTypeStrategyEnum;

/**
 * @Description 下载历史列表插件
 *
 */
public class DownloadHistoryListPlugin extends AbstractListPlugin {

    /**
     * Opens the rule behind a download history row in view mode.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling first stops the platform's default hyperlink behaviour, including on the
        // early returns below where nothing opens.
        args.setCancel(true);
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String operateSource = (String) customParams.getOrDefault("operateSource", "");
        // The history record holds only the rule reference, so a second query is needed for the
        // fields that choose and fill the form.
        DynamicObject historyObj = QueryServiceHelper.queryOne(list.getEntityId(), "sourserule", new QFilter[]{new QFilter("id", "=", pkid)});
        if (historyObj == null){
            return;
        }
        Long sourceRuleId = historyObj.getLong("sourserule");
        DynamicObject ruleObject = QueryServiceHelper.queryOne("tpo_rule", "group,issystem,ruledetail_tag", new QFilter[]{new QFilter("id", "=", sourceRuleId)});
        if (ruleObject == null){
            return;
        }
        // The rule's group id picks the strategy; a blank form id means that group has no rule
        // form, so nothing is opened.
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
        if (StringUtil.isBlank(formId)) {
            return;
        }
        String ruledetail = ruleObject.getString("ruledetail_tag");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(sourceRuleId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("ruledetail", ruledetail);
        if (StringUtil.isNotBlank(operateSource)) {
            showParameter.setCustomParam("operateSource", operateSource);
        }
        getView().showForm(showParameter);
    }
}
