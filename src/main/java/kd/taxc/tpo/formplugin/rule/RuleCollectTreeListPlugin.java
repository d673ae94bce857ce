/*
 * Drives the rule summary tree list: a tree of rule groups filters the rule rows, and toolbar
 * operations add, copy, download and enable rules. When the list is opened with a "parent" list of
 * group ids, refreshNode limits tree nodes to those groups and their direct children, and
 * setFilter limits rule rows the same way while the root is selected. Most operations act in
 * afterDoOperation by opening another form. Download returns through closedCallBack and shows the
 * result in a prompt form. A successful enable can raise a confirm that confirmCallBack answers by
 * enabling linked tcvat_rule_wkpsr rules. beforeDoOperation checks org permission for download
 * operations in batch download mode.
 */
package kd.taxc.tpo.formplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tpo.business.org.OrgService;
import kd.taxc.tpo.business.rule.RuleService;
import kd.taxc.tpo.common.enums.RuleTypeStrategyEnum;

public class RuleCollectTreeListPlugin extends AbstractTreeListPlugin
    implements TreeNodeClickListener {

    /**
     * Form ids of rule types that checkBeforeAddRule tests against the org's taxpayer categories;
     * adding a rule of any other form id skips that test.
     */
    private Set<String> ruleFormIdSet = new HashSet<String>() {
        {
            add("tcvat_rule_rollout");
            add("tcvat_rule_deduct");
            add("tcvat_rule_perpre");
            add("tcvat_rule_mdts");
        }
    };

    /**
     * 复制
     */
    private static final String COPY = "copyrule";
    /**
     * Rule header entity, queried for a rule's group and ruledetail_tag before its form is opened.
     */
    private static final String TPO_RULE = "tpo_rule";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks and tree node clicks are both routed to this plugin.
        this.addItemClickListeners("toolbarap");
        TreeView tree = this.getView().getControl("treeview");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the tree's own button panel, so groups cannot be maintained from this list.
        this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The instanceof check skips a "parent" value of any other type. The filter keeps nodes
        // whose parent is listed or that are listed themselves: with parent [10], group 10 and its
        // direct children stay.
        if (customParams.get("parent") != null
            && customParams.get("parent") instanceof List) {
            List<Long> parent = (List<Long>)customParams.get("parent");
            this.getTreeModel().getTreeFilter()
                .add(new QFilter("parent", "in", parent).or(new QFilter("id", "in", parent)));
        }
        ((TreeListModel)this.getTreeModel()).getQueryParas().put("order", "createtime asc");
        TreeNode root = this.getTreeModel().getRoot();
        // The root text is set before super.refreshNode, so the refreshed tree shows the localized
        // name.
        root.setText(getRootNodeName());
        super.refreshNode(e);
    }

    private String getRootNodeName() {
        return ResManager.loadKDString("规则汇总", "SbxRuleCollectTreeListPlugin_0",
            "taxc-tpo");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operateSource = (String) customParams.getOrDefault("operateSource", "");
        // In downloadFromBusiness mode the list only browses and downloads, so the new and delete
        // buttons are hidden.
        if ("downloadFromBusiness".equals(operateSource)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew", "tbldel"});
        }
    }

    /**
     * The empty body overrides the base class without calling it, so the base filter container
     * initialization does not run.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // After the base handling, OrgUtils applies its own conditions to the org F7 in the filter
        // panel.
        OrgUtils.listFilterByIsTaxpayerAndEnableAndAudit(args);
    }

    public void setFilter(SetFilterEvent e) {
        // The node is searched up to depth 100 below the root.
        String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
        // Rows are narrowed here only while the root is selected. Like refreshNode, this keeps
        // rules whose group is listed or whose group's parent is listed, so the root shows the
        // same groups as the tree.
        if (root.getId().equals(currentNode.getId())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("parent") != null
                && customParams.get("parent") instanceof List) {
                List<Long> parent = (List<Long>)customParams.get("parent");
                final QFilter qFilter = new QFilter("group.parent", "in", parent)
                    .or(new QFilter("group", "in", parent));
                e.getQFilters().add(qFilter);
            }
        }
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // At the root the default columns stay. A group node adds its strategy's extra columns at
        // index 6, so the default column list must hold at least six columns, or List.addAll
        // throws IndexOutOfBoundsException.
        final TreeNode currentNode = this.getTreeModel().getRoot()
            .getTreeNode(String.valueOf(this.getTreeModel().getCurrentNodeId()));
        if (this.getTreeModel().getRoot().getId().equals(currentNode.getId())) {
            return;
        }
        List<IListColumn> customListColumn =
            RuleTypeStrategyEnum.getStrategyByGroupId(currentNode.getId())
                .getListColumnByRuleType();
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.addAll(6, customListColumn);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Donothing operations with key download or viewdownload are checked, and only when
        // the list was opened with operateType batchdownloadrule.
        if (args.getSource() instanceof Donothing) {
            String operationKey = ((Donothing)args.getSource()).getOperateKey();
            if (Arrays.asList("download", "viewdownload").contains(operationKey)) {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    String operateType = (String)customParams.getOrDefault("operateType", "");
                    if ("batchdownloadrule".equals(operateType)) {
                        // The org comes from the list's custom parameters and defaults to 0. It is
                        // matched against the orgs the user holds the button's permission for in
                        // tpo. If it is absent, an error naming the operation is shown and the
                        // operation is cancelled before afterDoOperation runs.
                        Long orgId = ((Long)customParams.getOrDefault("org", 0L));
                        String entity = this.getView().getEntityId();
                        List<Long> allPermOrgs =
                            OrgService.getAllPermOrgs("tpo", entity, RuleService.getPermIdByBtnKey(operationKey));
                        if (!allPermOrgs.contains(orgId)) {
                            String msg = ResManager.loadKDString("当前用户无“%s”的权限，请联系管理员。", "AbstractRuleCollectTreeListPlugin_7", "taxc-tpo");
                            this.getView()
                                .showErrorNotification(String.format(msg, ((Donothing) args.getSource()).getOperateName()));
                            args.setCancel(true);
                            return;
                        }
                    }
            }
        }
    }

    /**
     * 根据所属组织查询增值税主表信息，判断是否为一般纳税人
     * 
     * @return: 是否允许新增规则
     */
    private boolean checkBeforeAddRule(Long createOrgId, String ruleType, String formId) {
        // Takes the first VAT main record returned for the org. categoryEntries stays null when
        // there is no record, or when the record has no categoryentryentity rows; it is passed on
        // as null.
        DynamicObjectCollection categoryEntries = null;
        TaxResult<List<DynamicObject>> result =
            TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData())
            && EmptyCheckUtils
                .isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            categoryEntries = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        }
        // RuleService.isybnsr decides from the categories and ruleType. The error names the org
        // from the main record if one exists, else from bos_org, and names the selected tree node
        // as the rule type.
        if (ruleFormIdSet.contains(formId)) {
            boolean isybnsr = RuleService.isybnsr(categoryEntries, ruleType, false);
            if (!isybnsr) {
                String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
                TreeNode root = this.getTreeModel().getRoot();
                TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString(
                        "当前税务组织“%1$s“非一般纳税人，不适用%2$s，无法执行当前操作。",
                        "SbxRuleCollectTreeListPlugin_1", "taxc-tpo"),
                    EmptyCheckUtils.isNotEmpty(result.getData()) ? result.getData().get(0).getString("orgid.name")
                        : BusinessDataServiceHelper.loadSingle(createOrgId, "bos_org").getString("name"),
                    currentNode.getText()));
                return false;
            }
        }
        return true;
    }

    /* 自定义按钮点击事件 */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Each operation key below is handled by its own independent branch after the operation
        // has run.
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        // 启用成功后，询问是否同时启用关联的未开票收入台账规则
        if ("enable".equals(operateKey)
            && null != args.getOperationResult() && args.getOperationResult()
                .getAllErrorOrValidateInfo().size() == 0) {
            ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            boolean exists =
                QueryServiceHelper.exists("tcvat_rule_wkpsr", new QFilter[] {//
                    new QFilter("rulename", "in", primaryKeyValues), //
                    new QFilter("enable", "=", "0")//
            });
            if (exists) {
                final ConfirmCallBackListener confirmCallBacks =
                    new ConfirmCallBackListener("enable", this);
                this.getView().showConfirm(
                    ResManager.loadKDString("是否同时启用关联的未开票收入台账规则？",
                        "SbxRuleCollectTreeListPlugin_2", "taxc-tpo"),
                    MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        // Adding requires a group node. The root has no strategy, and a group whose strategy has a
        // blank form id gets the same message.
        if ("addnew".equals(operateKey)) {
            String currentNodeId = (String)this.getTreeModel().getCurrentNodeId();
            TreeNode root = getTreeModel().getRoot();
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            if (root.getId().equals(currentNode.getId())) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。",
                        "AbstractRuleCollectTreeListPlugin_3", "taxc-tpo"));
                return;
            }
            RuleTypeStrategyEnum ruleTypeStrategyEnum =
                RuleTypeStrategyEnum.getStrategyByGroupId(currentNodeId);
            String formId = ruleTypeStrategyEnum.getFormId();
            if (StringUtil.isBlank(formId)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。",
                        "AbstractRuleCollectTreeListPlugin_3", "taxc-tpo"));
                return;
            }
            baseShowParameter.setFormId(formId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
            baseShowParameter.setCustomParam("operateType", "addSysRule");
            baseShowParameter.getShowParameter().getCustomParams().put("ruletype", operateKey);
            baseShowParameter.setCustomParam("groupId", ruleTypeStrategyEnum.getGroupId());
            // The create org is derived from the main orgs selected in the list. An id of 0 skips
            // the taxpayer test, so the form still opens with createorg 0.
            Long createOrgId = RuleService.getCreateOrgId(getSelectedMainOrgIds());
            baseShowParameter.getShowParameter().getCustomParams().put("createorg", createOrgId);
            if (createOrgId.compareTo(0L) != 0) {
                // The operation key (addnew) is what checkBeforeAddRule passes on as ruleType.
                boolean allowed = checkBeforeAddRule(createOrgId, operateKey, formId);
                if (!allowed) {
                    return;
                }
            }

            // The opened form receives groupId, createorg, the strategy's rule number as type, and
            // operateType addSysRule to mark it as a new rule.
            baseShowParameter.setCustomParam("ruletype", "private");
            baseShowParameter.setCustomParam("type", ruleTypeStrategyEnum.getRuleNumber());
            this.getView().showForm(baseShowParameter);
        }
        if ("download".equals(operateKey)) {
            // Selected primary keys are cast to Long and serialized to JSON for the modal confirm
            // form. The "downloadConfirm" callback id brings its return value back to
            // closedCallBack.
            ListSelectedRowCollection listSelectedData = operate.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            List<Long> ruleList =
                Arrays.stream(primaryKeyValues).map(s -> ((Long)s)).collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            CloseCallBack closeCallBack = new CloseCallBack(this, "downloadConfirm");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("rule", SerializationUtils.toJsonString(ruleList));
            showParameter.setFormId("tpo_download_confirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

        }
        if ("viewdownload".equals(operateKey)) {
            // The history list opens without filter panels; no operateSource is passed to it.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_download_history");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        if (COPY.equals(operateKey)) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // Copy works on exactly one row; zero or several selected rows give a tip and stop.
            if (primaryKeyValues.length != 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                        "AbstractRuleCollectTreeListPlugin_4", "taxc-tpo"));
                return;
            }
            DynamicObject ruleObject = QueryServiceHelper.queryOne(TPO_RULE,
                "name,group,ruledetail_tag", //
                new QFilter[] {new QFilter("id", "=", primaryKeyValues[0])});
            String formId =
                RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group"))
                    .getFormId();
            if (StringUtil.isBlank(formId)) {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请先选择规则分组子节点。",
                        "AbstractRuleCollectTreeListPlugin_3", "taxc-tpo"));
                return;
            }
            // Copying opens the existing rule in EDIT with iscopy true. The opened form is
            // expected to treat it as a copy rather than an edit of the source rule. operateSource
            // is the tpo_rule entity key.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(primaryKeyValues[0]);
            showParameter.setCustomParam("operateSource", TPO_RULE);
            showParameter.getShowParameter().getCustomParams().put("iscopy", Boolean.TRUE);
            showParameter.setCustomParam("ruledetail", ruleObject.getString("ruledetail_tag"));
            showParameter.setCustomParam("groupId", ruleObject.getString("group"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        // Only a Yes answer to the "enable" confirm acts. The rows used are those selected when
        // the answer arrives, and the unenabled linked rules are queried again here.
        final String callBackId = evt.getCallBackId();
        if ("enable".equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] wkpsrRule = BusinessDataServiceHelper.load("tcvat_rule_wkpsr",
                "id,enable", new QFilter[] {//
                    new QFilter("rulename", "in", primaryKeyValues), //
                    new QFilter("enable", "=", "0")//
            });
            List<Long> wkpsrId = Arrays.stream(wkpsrRule).map(w -> w.getLong("id"))
                .collect(Collectors.toList());
            // The linked rules are enabled through the standard enable operation on
            // tcvat_rule_wkpsr. Only success is announced; a failed result shows nothing here.
            OperationResult result = OperationServiceHelper.executeOperate("enable",
                "tcvat_rule_wkpsr", wkpsrId.toArray(new Long[] {}), OperateOption.create());
            if (result.isSuccess()) {
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("未开票收入规则启用成功。",
                        "SbxRuleCollectTreeListPlugin_3", "taxc-tpo"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        if ("downloadConfirm".equals(action)) {
            // A null return value means the confirm form closed without a result, so no prompt is
            // shown. Any other value is shown as text.
            Object returnData = closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            showPrompt(String.valueOf(returnData));
        }
    }

    /**
     * 展示下载结果提示
     */
    private void showPrompt(String prompt) {
        // The result text is passed to a modal prompt form through its "prompt" parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tcret_cjfcyzft_prompt");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("prompt", prompt);
        showParameter.setCaption(ResManager.loadKDString("下载结果提示",
            "SbxRuleCollectTreeListPlugin_4", "taxc-tpo"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // Node clicks are handled entirely by the base class; refreshNode and setFilter apply the
        // group limits.
        super.treeNodeClick(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled. The clicked field then decides the action:
        // dowloadhistory opens the history list, and any other field opens the rule read-only.
        args.setCancel(true);
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String operateSource = (String) customParams.getOrDefault("operateSource", "");

        // The rule is queried before the field check, so this query also runs for dowloadhistory
        // clicks, where its result is not used.
        DynamicObject ruleObject = QueryServiceHelper.queryOne(TPO_RULE,
            "group,issystem,ruledetail_tag", //
            new QFilter[] {new QFilter("id", "=", pkid)});
        if ("dowloadhistory".equals(args.getFieldName())){
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setBillFormId("tpo_download_history");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
            return;
        }
        // The form comes from the rule's group strategy, as in the copy branch. The operateSource
        // this list was opened with is forwarded only when it is not blank.
        String formId =
            RuleTypeStrategyEnum.getStrategyByGroupId(ruleObject.getString("group")).getFormId();
        ruleObject.getString("issystem");
        String ruledetail = ruleObject.getString("ruledetail_tag");

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("ruledetail", ruledetail);
        if (StringUtil.isNotBlank(operateSource)) {
            showParameter.setCustomParam("operateSource", operateSource);
        }

        this.getView().showForm(showParameter);
    }
}
