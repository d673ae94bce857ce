package kd.taxc.tpo.formplugin.rule;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tpo.business.rule.RuleService;

/**
 * @Description 规则下载确认插件
 *
 */
public class RuleDownloadConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /**
     * Downloads the rules passed in "rule" to the chosen organisations as the chosen rule type,
     * and returns the message lines to the rule list.
     */
    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            // The "rule" parameter is a JSON array of rule ids.
            List<Long> ruleList = JsonUtil.fromJsonList((String) getView().getFormShowParameter().getCustomParam("rule"), Long.class);
            List<Long> orgList = ((DynamicObjectCollection) getModel().getValue("org")).stream()
                    .map(org -> org.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            getView().returnDataToParent(RuleService.downloadRule(ruleList, orgList, (String) getModel().getValue("ruletype")));
            // The data is returned before closing, so the parent receives it with the close.
            getView().close();
        }
    }
}
