/*
 * Backs a dialog that binds a fetch rule, a style rule and any number of check rules to one report
 * item of one template. afterCreateNewData loads the item and its stored rules from the form's
 * custom parameters. The three rule fields skip their standard lookups and open
 * tpo_rule_select_dialog instead. Its answer, or a rule created or edited from it, comes back
 * through closedCallBack into the model. Saving writes the model back to the three rule entities
 * inside one new transaction, using the template id, template number and model id from the custom
 * parameters.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * kd.taxc.tpo.formplugin.multidimension.MultiDiFormulaConfigPlugin
 * 多报表-规则维护
 */
public class MultiDiFormulaConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(MultiDiFormulaConfigPlugin.class);

    /**
     * Keys of the three rule fields whose lookups are intercepted; beforeF7Select also sends the
     * key as the formula type to the select dialog, and checkrule sits on the entry rows rather
     * than the header.
     */
    private final static List<String> RULE_KEYS = Lists.newArrayList("fetchrule","checkrule","stylerule");


    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        // Each rule field's own F7 is routed to beforeF7Select, so the custom selection dialog
        // replaces the standard list.
        for(String rulekey: RULE_KEYS) {
            BasedataEdit basedataEdit = this.getControl(rulekey);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }
    /**
     * Fills the form from the opener's custom parameters: cellkey is the report item number and
     * templateid the numeric template id used to find the stored rules.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Values set between beginInit and endInit load as initial data, not as user edits.
        getModel().beginInit();
        String templatenum = (String)customParams.get("templatenum");
        String templateid = (String)customParams.get("templateid");
        String cellkey = (String)customParams.get("cellkey");
        String templatetype = (String)customParams.get("templatetype");
        getModel().setValue("templatetype", templatetype);
        getModel().setValue("templatenum", templatenum);

        // fromTemplate hides the close button and the template fields, sets the border of
        // flexpanelap1 to 0px on all four sides and shows the report item as its number in a 350px
        // field.
        if (customParams.containsKey("fromTemplate")) {
            boolean fromTemplate = (Boolean) customParams.get("fromTemplate");
            if (fromTemplate) {
                getView().setVisible(false,new String[]{"bar_close", "templatetype", "templatenum"});
                Map colorMap = new HashMap(10);

                String border = "0px_solid_#ffffff";
                Map borderMap = new HashMap<>(4);
                borderMap.put("b", border);
                borderMap.put("l", border);
                borderMap.put("r", border);
                borderMap.put("t", border);

                Map styleMap = new HashMap<>(1);
                styleMap.put("b", borderMap);

                colorMap.put("s", styleMap);
                getView().updateControlMetadata("flexpanelap1", colorMap);

                Map<String, Object> prop = new HashMap<>(1);
                Map<String, Object> editor = new HashMap<>(1);
                editor.put("dsp", "number");
                prop.put("item", editor);
                prop.put("w", new LocaleString("350px"));
                getView().updateControlMetadata("reportitem", prop);
            }
        }
        // Only the first report item whose number equals cellkey is used; with none, the rules
        // stay empty and a tip is shown.
        DynamicObjectCollection reportItems = QueryServiceHelper.query("tpo_report_item", "id", new QFilter("number", "=", cellkey).toArray());
        if (reportItems.size() > 0) {
            getModel().setValue("reportitem", reportItems.get(0).get("id"));

            // One filter, template id plus report item number, is shared by the fetch, style and
            // check rule queries.
            QFilter[] filters = new QFilter("template", "=", Long.valueOf(templateid)).and("reportitem.number", "=", cellkey).toArray();

            // Fetch and style rules are loaded as at most one record each per item and template,
            // while check rules can be many.
            DynamicObject fetchRule = QueryServiceHelper.queryOne("tpo_template_rule_fetch", "template, reportitem, formula", filters);
            DynamicObject styleRule = QueryServiceHelper.queryOne("tpo_template_rule_style", "template, reportitem, formula", filters);
            if (fetchRule != null) {
                getModel().setValue("fetchrule", fetchRule.get("formula"));
            }
            if (styleRule != null) {
                getModel().setValue("stylerule", styleRule.get("formula"));
            }
            // Each stored check rule, ordered by formula descending, gets its own entry row; with
            // no stored rule one empty row is still added so the card entry never starts empty.
            DynamicObjectCollection checkRules = QueryServiceHelper.query("tpo_template_rule_check", "template, reportitem, formula", filters, "formula desc");
            getModel().getEntryEntity("entryentity").clear();
            if (checkRules.size() > 0) {
                for (DynamicObject checkRule : checkRules) {
                    int row = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("checkrule", checkRule.get("formula"), row);
                }
            }else {
                getModel().createNewEntryRow("entryentity");
            }
            // endInit is reached on both branches, so the model always leaves init mode;
            // updateView then pushes the loaded values to the page.
            getModel().endInit();
            getView().updateView();
        } else {
            getModel().endInit();
            this.getView().showTipNotification(ResManager.loadKDString("报表项不存在！", "MultiDiFormulaConfigPlugin_0", "taxc-tpo", new Object[0]));
        }
    }


    public void itemClick(ItemClickEvent evt)
    {
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            // The whole save runs in its own new transaction, and any error marks it for rollback,
            // so a delete is not kept without its matching insert.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // 获取表单中字段，并保存/更新
                    String templateid = (String) getView().getFormShowParameter().getCustomParam("templateid");
                    // Without a report item nothing is written and only a tip is shown.
                    DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
                    if (cell != null) {
                        Object cellid = cell.get("id");
                        QFilter cellFilter = new QFilter("reportitem", "=", cellid);
                        QFilter templateFilter = new QFilter("template", "=", Long.valueOf(templateid));

                        DynamicObject fetchrule = (DynamicObject) getModel().getValue("fetchrule");
                        // A fetch rule is rewritten only when its formula differs from the stored
                        // one: the old records for this item and template are deleted and one new
                        // record is saved. An empty fetch field leaves the stored record as it is.
                        if (fetchrule != null && !QueryServiceHelper.exists("tpo_template_rule_fetch", new QFilter[]{cellFilter, templateFilter, new QFilter("formula", "=", fetchrule.get("id"))})) {
                            DeleteServiceHelper.delete("tpo_template_rule_fetch", new QFilter[]{cellFilter, templateFilter});
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_fetch");
                            setCommonField(dynamicObject, fetchrule.get("id"), cellid, templateid, getModelId());

                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }

                        // Style rules follow the same replace-when-changed rule as fetch rules.
                        DynamicObject stylerule = (DynamicObject) getModel().getValue("stylerule");
                        if (stylerule != null && !QueryServiceHelper.exists("tpo_template_rule_style", new QFilter[]{cellFilter, templateFilter, new QFilter("formula", "=", stylerule.get("id"))})) {
                            DeleteServiceHelper.delete("tpo_template_rule_style", new QFilter[]{cellFilter, templateFilter});
                            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_style");
                            setCommonField(dynamicObject, stylerule.get("id"), cellid, templateid, getModelId());

                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        }

                        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

                        // Collects the distinct formula ids of entry rows that hold a check rule;
                        // empty rows are skipped and duplicates merge into one.
                        Set<Object> checkRules = entryentity.stream().filter((row) -> row.get("checkrule") != null).map((row) -> ((DynamicObject) row.get("checkrule")).get("id")).collect(Collectors.toSet());
                        // When no row holds a check rule, the stored check rules are left as they
                        // are.
                        if (checkRules.size() > 0) {
                            DynamicObjectCollection storedRules = QueryServiceHelper.query("tpo_template_rule_check", "formula", new QFilter[]{cellFilter, templateFilter});
                            Set<Object> dbFormulas = storedRules.stream().map((row) -> row.get("formula")).collect(Collectors.toSet());
                            // Syncs by set difference: with stored {A, B} and form {B, C}, A is
                            // deleted, only C is inserted, and B stays untouched.
                            Sets.SetView<Object> removeData = Sets.difference(dbFormulas, checkRules);
                            if (!removeData.isEmpty()) {
                                DeleteServiceHelper.delete("tpo_template_rule_check", new QFilter[]{cellFilter, templateFilter, new QFilter("formula", "in", removeData)});
                            }
                            Sets.SetView<Object> saveData = Sets.difference(checkRules, dbFormulas);
                            if (!saveData.isEmpty()) {
                                ArrayList<DynamicObject> dynamicObjects = new ArrayList(4);

                                for (Object checkRule : saveData) {
                                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tpo_template_rule_check");
                                    setCommonField(dynamicObject, checkRule, cellid, templateid, getModelId());
                                    dynamicObjects.add(dynamicObject);
                                }
                                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
                            }
                        }
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "MultiDiFormulaConfigPlugin_1", "taxc-tpo", new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("报表项不存在！", "MultiDiFormulaConfigPlugin_0", "taxc-tpo", new Object[0]));
                    }
                } catch (Throwable e) {
                    // Errors are logged and shown as a notification instead of being rethrown.
                    txHandle.markRollback();
                    LOGGER.error(e);
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败，发生错误！", "MultiDiFormulaConfigPlugin_2", "taxc-tpo", new Object[0]));
                }
            }
        } else if ("formulaview".equals(key)) {
            Map<String, Object> customParams = new HashMap<>();
            // Opens the formula viewer in a new main tab with no parameters.
            PageShowCommon.showForm(ShowType.MainNewTabPage, "bdtaxr_formulaview", this.getView(), customParams,  this);

        }
    }

    /**
     * Fills the fields shared by the fetch, style and check rule entities: ruleid is the formula
     * id, templateid is parsed to Long, and the creator is the current user with the current time.
     */
    private void setCommonField(DynamicObject dynamicObject, Object ruleid, Object cellid, String templateid, Long modelid) {
        dynamicObject.set("formula", ruleid);
        dynamicObject.set("reportitem", cellid);
        dynamicObject.set("template", Long.valueOf(templateid));
        dynamicObject.set("model", modelid);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if(RULE_KEYS.contains(key)) {
            // Cancels the standard lookup and opens tpo_rule_select_dialog as a modal instead. The
            // dialog returns its own custom parameters, so formulatype and row sent here come back
            // to closedCallBack to say which field and which entry row to fill.
            beforeF7SelectEvent.setCancel(true);
            Map<String, Object> customParams = new HashMap<>(16);
            DynamicObject cell = (DynamicObject)getModel().getValue("reportitem");
            // Without a chosen report item no dialog opens, because the dialog filters rules by
            // cellid.
            if(cell != null){
                String cellid = cell.getString("id");
                customParams.put("cellid",cellid);
                customParams.put("formulatype", key);
                customParams.put("model", this.getModelId().toString());
                customParams.put("row", beforeF7SelectEvent.getRow());

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tpo_rule_select_dialog");
                showParameter.setParentPageId(this.getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParams(customParams);

                // The action id equals the dialog form id, which is what closedCallBack matches
                // on.
                CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_rule_select_dialog");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择报表项" ,"MultiDiFormulaConfigPlugin_3", "taxc-tpo", new Object[0]));
            }
        }
    }

    /**
     * Only deleting row 0 by itself is cancelled: row indexes [0] are refused, while [0, 1] or [1]
     * go through.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        if(rowIndexs != null && rowIndexs.length == 1 && rowIndexs[0] == 0) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不得删除" ,"MultiDiFormulaConfigPlugin_4", "taxc-tpo", new Object[0]));
        }
    }


    /**
     * Resolves the model id from the model custom parameter. When that is empty, it takes the
     * model of the tpo_template whose number is the templatenum parameter.
     */
    private Long getModelId(){
        String model = (String) this.getView().getFormShowParameter().getCustomParam("model");
        if(StringUtil.isEmpty(model)){
            String templatenum = (String)this.getView().getFormShowParameter().getCustomParam("templatenum");
            DynamicObject template = QueryServiceHelper.queryOne("tpo_template", "model", new QFilter("number", "=", templatenum).toArray());
            return template.getLong("model");
        }
        return Long.parseLong(model);
    }

    /**
     * Handles two kinds of return: the select dialog, which picks, creates or edits a rule, and
     * the tpo_formula_bz form, which hands back a rule it created or edited.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        if(data != null && "tpo_rule_select_dialog".equals(event.getActionId())) {
            if (Map.class.isAssignableFrom(data.getClass())) {
                Map<String, Object> returnData = (Map<String, Object>) data;
                // okreturn carries the chosen rule's primary key; for checkrule, the row index
                // that beforeF7Select sent picks the entry row.
                if (returnData.containsKey("okreturn")) {
                    String formulatype = (String)returnData.get("formulatype");
                    Object selectedRowPk = returnData.get("selectedRow");
                    switch (formulatype) {
                        case "fetchrule":
                            getModel().setValue("fetchrule", selectedRowPk);
                            break;
                        case "checkrule":
                            int row = (int)returnData.get("row");
                            getModel().setValue("checkrule", selectedRowPk, row);
                            break;
                        case "stylerule":
                            getModel().setValue("stylerule", selectedRowPk);
                            break;
                        default:
                            break;

                    }

                } else if (returnData.containsKey("newrule")) {
                    // newrule opens tpo_formula_bz in a new tab to create a report-item rule. The
                    // type loses its rule suffix, so checkrule becomes check, matching the cases
                    // handled for tpo_formula_bz below.
                    String formulatype = (String)returnData.get("formulatype");
                    Map<String, Object> customParams = new HashMap<>();
                    DynamicObject cell = (DynamicObject)getModel().getValue("reportitem");
                    if(cell != null){
                        String cellid = cell.getString("id");
                        customParams.put("cellid",cellid);
                    }
                    customParams.put("formulatype",formulatype.replace("rule", ""));
                    customParams.put("fittype","BBXGZ");
                    customParams.put("operateType","add");
                    customParams.put("model", this.getModelId().toString());
                    customParams.put("noCloseCallBack", Boolean.TRUE);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, "tpo_formula_bz",this.getView(), customParams, this);
                } else if (returnData.containsKey("editrule")) {
                    String formulatype = (String)returnData.get("formulatype");
                    Object selectedRowPk =  returnData.get("selectedRow");

                    // editrule passes the picked rule's key and the shortened type to
                    // MultiDiUtils.openEditRuleBzForm.
                    MultiDiUtils.openEditRuleBzForm(this.getView(), formulatype.replace("rule", ""), selectedRowPk, this);
                }

            }
        } else  if(data != null && "tpo_formula_bz".equals(event.getActionId()) && Map.class.isAssignableFrom(data.getClass())) {
            Map<String, Object> returnData = (Map<String, Object>) data;
            // A returned rule with an id and a short type is written to the matching field. A
            // check rule goes to the first selected card row and is dropped when no row is
            // selected.
            if(returnData.get("id") != null && returnData.get("formulatype") != null){
                String formulatype = (String)returnData.get("formulatype");
                switch (formulatype){
                    case "fetch":
                        getModel().setValue("fetchrule", returnData.get("id"));
                        break;
                    case "check":
                        CardEntry entryentity = (CardEntry) this.getControl("entryentity");
                        int[] selectRows = entryentity.getSelectRows();
                        if(selectRows.length > 0) {
                            getModel().setValue("checkrule", returnData.get("id"), selectRows[0]);
                        }
                        break;
                    case "style":
                        getModel().setValue("stylerule", returnData.get("id"));
                        break;
                }
            }
        }
    }

}
