/*
 * Maintains a bill whose entry grid entry_detail holds a tree of rows linked by subnumber and
 * parent.number. After data binding and before each save it rebuilds every row's long number, full
 * name, level and leaf flag from those links through getTreeMap and the recursive helpers.
 * beforeBindData shows the filter, setting and description columns only when the bill's tree group
 * has one particular number. Clicking a row's setting link opens the filter dialog
 * tpo_clear_unit_setting with that row's stored filter, and the closed callback writes the
 * returned filter and description back. Changing the validity dates rejects an expiry that fails
 * the check against the start date.
 */
package kd.taxc.tpo.formplugin.tdzzs;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.common.utils.EndDateUpdateUtil;

/**
 * 土地增值税业务数据定义表单插件
 *
 */
public class TdzzsBizDefBillPlugin extends AbstractBasePlugIn implements HyperLinkClickListener {
    private static final String SUB_NUMBER = "subnumber";
    private static final String PROJECT_NAME = "projectname";
    private static final String PARENTID = "parent.number";
    private static final String LEVEL = "level";
    private static final String ISLEAF = "isleaf";
    private static final String LONGNUMBER = "longnumber";
    private static final String FULLNAME = "fullname";
    /**
     * Parent number that marks a top-level row; the recursion in getLongValue and getLevel stops
     * at it.
     */
    private static final String SUPER_ROOT = "0";
    private static final String TREEENTRYENTITY = "entry_detail";

    public static final String VALID_FROM = "validfrom";
    public static final String EXPIRED = "expired";
    public static final String FILTER = "filter";
    public static final String SETTING = "setting";
    public static final String DESCRIPTION = "description";

    private static Log logger = LogFactory.getLog(TdzzsBizDefBillPlugin.class);

    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        // Without this registration hyperLinkClick would not receive clicks on the setting column.
        entryGrid.addHyperClickListener(this); //获取分录超链接的点击事件
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("bar_save".equals(itemKey)) {
            // Runs on the toolbar save click, before the save operation itself, passing the entry
            // rows and the expired field key to EndDateUpdateUtil.
            EndDateUpdateUtil.doUpdateEndDate(getModel().getEntryEntity(TREEENTRYENTITY), EXPIRED);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The status is compared by name; any status other than ADDNEW or EDIT falls through to
        // hiding the columns.
        String status = String.valueOf(formShowParameter.getStatus());
        if ("ADDNEW".equals(status)) {
            // For a new bill the parent tree node comes from the tree_parent_id custom parameter,
            // whose value field holds the node id.
            JSONObject jsonObject = ((JSONObject) (formShowParameter.getCustomParams())).getJSONObject("tree_parent_id");
            if (null != jsonObject) {
                Long id = jsonObject.getLong("value");
                DynamicObject treeNode = QueryServiceHelper.queryOne("tpo_tdzzs_bizdef_tree", "number", new QFilter[]{new QFilter("id", "=", id)});
                if (null != treeNode) {
                    String number = treeNode.getString("number");
                    // The three columns are visible only when the tree node's number equals the
                    // literal tested here, and hidden for every other node.
                    visibleSwitch("LVAT-fclxzm-001".equals(number), FILTER, SETTING, DESCRIPTION);

                    return;
                }
            }
        } else if ("EDIT".equals(status)) {
            // For an edit, the bill's group is loaded by primary key, then the group's tree node
            // supplies the number.
            Object fromId = ((BaseShowParameter) formShowParameter).getPkId();
            if (null != fromId) {
                DynamicObject bizDef = QueryServiceHelper.queryOne("tpo_tdzzs_bizdef", "group", new QFilter[]{new QFilter("id", "=", fromId)});
                if (null != bizDef) {
                    Long groupId = bizDef.getLong("group");
                    DynamicObject groupNode = QueryServiceHelper.queryOne("tpo_tdzzs_bizdef_tree", "number", new QFilter[]{new QFilter("id", "=", groupId)});
                    String number = groupNode.getString("number");

                    visibleSwitch("LVAT-fclxzm-001".equals(number), FILTER, SETTING, DESCRIPTION);
                    return;
                }
            }
        }
        // Reached when a lookup finds nothing or the status is neither case, so the columns
        // default to hidden.
        visibleSwitch(false, FILTER, SETTING, DESCRIPTION);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        if (event.getFieldName().equals(SETTING)) {
            // The dialog filters tdm_tdzzs_clearing_unit, and its reply arrives in closedCallBack
            // under action id filtername.
            openSettingPage("tdm_tdzzs_clearing_unit", "filtername");
        }
    }

    /**
     * 打开设置页
     *
     * @param filterpage
     */
    protected void openSettingPage(String filterpage, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_clear_unit_setting");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);

        formshowParameter.setCustomParam(ClearUnitFilterOperPlugin.BillFilter_entityNumber, filterpage);
        EntryGrid subtable = this.getControl("entry_detail");
        // The focused row's stored filter JSON is handed over so the dialog can show it again for
        // editing.
        int focusRow = subtable.getEntryState().getFocusRow();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entry_detail", focusRow);

        //选中行数据的过滤器放入自定义参数用于单据内过滤设置页面回显
        formshowParameter.setCustomParam(ClearUnitFilterOperPlugin.CustParamKey_FilterJson, selectedRow.get(FILTER));
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        if ("filtername".equals(evt.getActionId())) {
            // A null return means the dialog closed without confirming, so the row keeps its
            // values.
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
                // Both values go to the row at the entry's current row index.
                this.getModel().setValue(DESCRIPTION, filterData.get(ClearUnitFilterOperPlugin.KEY_FILTERDESCRIPTION), currentRowIndex);
                this.getModel().setValue(FILTER, filterData.get(ClearUnitFilterOperPlugin.KEY_FILTER_VALUE), currentRowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Checked only when either date field changes and an expiry is set; with no start date
        // nothing is checked.
        if ((EXPIRED.equals(fieldKey) || VALID_FROM.equals(fieldKey)) && null != this.getModel().getValue(EXPIRED)) {
            Date startDate = (Date) this.getModel().getValue(VALID_FROM);
            Date endDate = (Date) this.getModel().getValue(EXPIRED);
            // The expiry is tested with DateUtils.isEffectiveDate against the day before the start
            // date; when that test fails the error is shown and only the expiry is cleared.
            if (null != startDate && !DateUtils.isEffectiveDate(endDate, DateUtils.addDay(startDate, -1), null)) {
                this.getView().showErrorNotification(ResManager.loadKDString("有效期止时间不得早于开始时间",
                        "TdzzsBizDefBillPlugin_0", "taxc-tpo"));
                this.clearValue(EXPIRED);
            }
        }
    }

    /**
     * Sets each key to null without a row index.
     */
    private void clearValue(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }
    /**
     * Applies the same visibility to every listed control key.
     */
    private void visibleSwitch(boolean onOff, String... keys){
        for (String key : keys) {
            this.getView().setVisible(onOff, key);
        }
    }


    /**
     * 更新树单据默认字段
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Recomputing here makes a loaded bill show derived columns that match its current
        // subnumber and parent links.
        Map<String, Map<String, String>> map = getTreeMap();
        if (!ObjectUtils.isEmpty(map)) {
            updateTreeEntity(map);
        }
    }

    /**
     * 更新树单据默认字段
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //判断是否是保存操作
        if (args.getSource() instanceof Save) {
            // Only a Save operation gets here, so rows edited since binding are refreshed right
            // before they are saved.
            Map<String, Map<String, String>> map = getTreeMap();
            if (!ObjectUtils.isEmpty(map)) {
                updateTreeEntity(map);
            }
        }
    }

    /**
     * 更新树单据实体表格字段
     */
    private void updateTreeEntity(Map<String, Map<String, String>> map) {
        // Every row is filled. Example: rows 01 (parent 0) and 0101 (parent 01) give 0101
        // longnumber "01.0101", level 2, and mark 01 as non-leaf.
        List noLeafList = getNoLeafList(map);
        //获取所有的分录
        DynamicObjectCollection treeNodes = getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject treeNode : treeNodes) {
            String subnumber = treeNode.getString(SUB_NUMBER);
            //从根节点获取长编码
            treeNode.set(LONGNUMBER, StringUtils.join(getLongValue(subnumber, map, SUB_NUMBER).toArray(), "."));
            treeNode.set(FULLNAME, StringUtils.join(getLongValue(subnumber, map, PROJECT_NAME).toArray(), "."));
            //获取当前节点的级次
            treeNode.set(LEVEL, getLevel(subnumber, map));
            //获取当前节点是否是叶子节点
            treeNode.set(ISLEAF, !noLeafList.contains(subnumber));
        }
    }

    /**
     * 获取树节点集合
     */
    private Map<String, Map<String, String>> getTreeMap() {
        Map<String, Map<String, String>> treesMap = new HashMap<>(10);
        //获取所有的分录
        DynamicObjectCollection treeNodes = getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject treeNode : treeNodes) {
            //获取当前的子编码
            String subnumber = treeNode.getString(SUB_NUMBER);
            // When two rows share a subnumber, only the first row's values enter the map, and both
            // rows get paths built from it.
            if (!treesMap.containsKey(subnumber)) {
                Map<String, String> node = new HashMap<>();
                node.put(SUB_NUMBER, treeNode.getString(SUB_NUMBER));
                node.put(PROJECT_NAME, treeNode.getString(PROJECT_NAME));
                node.put(LEVEL, treeNode.getString(LEVEL));
                node.put(PARENTID, treeNode.getString(PARENTID));
                treesMap.put(subnumber, node);
            }
        }
        return treesMap;
    }

    /**
     * 获取长编码/全名称
     */
    private List<String> getLongValue(String subNumber, Map<String, Map<String, String>> treeMap, String type) {
        List<String> list = new ArrayList<>();
        Map<String, String> node = treeMap.get(subNumber);
        if (!ObjectUtils.isEmpty(node)) {
            //获取父id
            String parentId = node.get(PARENTID);
            //查找父节点，获取父节点的全名和长编码
            if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
                // Recursion ends at a blank parent, the root marker "0", or a parent number with
                // no node in the map.
                list.addAll(getLongValue(parentId, treeMap, type));
            }
            //添加当前级的值
            list.add(node.get(type));
        }
        return list;
    }

    /**
     * 获取当前节点的级次
     */
    private int getLevel(String subNumber, Map<String, Map<String, String>> treeMap) {
        // Each step up adds one. Example: 0101 with parent 01, whose parent is 0, gives 1 + 1 = 2.
        // A parent number with no row still counts, so 0101 whose parent 01 is absent also gets
        // level 2, while getLongValue gives it just "0101".
        int level = 1;
        Map<String, String> node = treeMap.get(subNumber);
        if (null == node) {
            return level;
        }
        //获取父id
        String parentId = node.get(PARENTID);
        //查找父节点，累加父节点的级次
        if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
            level += getLevel(parentId, treeMap);
        }
        return level;
    }

    /**
     * 获取所有树的非叶子节点集合
     */
    private List<String> getNoLeafList(Map<String, Map<String, String>> map) {
        // Every parent number other than the root marker is collected, duplicates included;
        // updateTreeEntity marks a row as non-leaf when its subnumber appears in this list.
        List<String> list = new ArrayList<>();
        map.forEach((key, value) -> {
            if (!StringUtils.equalsIgnoreCase(value.get(PARENTID), SUPER_ROOT)) {
                list.add(value.get(PARENTID));
            }
        });
        return list;
    }


}
