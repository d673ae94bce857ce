/*
 * Derives hierarchy fields for a tree entry on a business-definition form. Each row names its
 * parent by number, and from this the code sets the long number, full name, level, leaf flag and
 * header number of every row. A map keyed by subnumber is rebuilt from the rows and then applied
 * to them, both after data binding and before a Save operation; a cyclic parent chain cancels the
 * save with a message. The taxation-system F7 list is limited to records active today.
 */
package kd.taxc.tpo.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.common.utils.EndDateUpdateUtil;

/**
 * 业务定义编辑插件：维护树形分录的长编码、全称、级次和叶子标识
 *
 */
public class TccitBizDefEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Row fields are read by these keys. PARENTID is the path to the parent row's number, and
     * SUPER_ROOT "0" marks a row whose parent is the top level.
     */
    private static final String SUB_NUMBER = "subnumber";
    private static final String PROJECT_NAME = "projectname";
    private static final String PARENTID = "parent.number";
    private static final String LEVEL = "level";
    private static final String ISLEAF = "isleaf";
    private static final String LONGNUMBER = "longnumber";
    private static final String FULLNAME = "fullname";
    private static final String TAXATIONSYS = "taxationsys";
    private static final String SUPER_ROOT = "0";
    private static final String TREEENTRYENTITY = "entry_detail";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Map<String, String>> map = getTreeMap();
        if (!ObjectUtils.isEmpty(map)) {
            updateTreeEntity(map);
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("bar_save".equals(itemKey)) {
            // Clicking the save button passes the entry rows and the "expired" key to
            // EndDateUpdateUtil before any save operation runs.
            EndDateUpdateUtil.doUpdateEndDate(this.getModel().getEntryEntity(TREEENTRYENTITY), "expired");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the Save operation recomputes the tree fields; other operations pass through
        // untouched.
        if (!(args.getSource() instanceof Save)) {
            return;
        }
        Map<String, Map<String, String>> map = getTreeMap();
        if (!ObjectUtils.isEmpty(map)) {
            try {
                updateTreeEntity(map);
            } catch (KDBizException e) {
                // A cycle found in getLongValue cancels the save and shows the exception's
                // message.
                args.setCancel(true);
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void updateTreeEntity(Map<String, Map<String, String>> map) {
        List noLeafList = getNoLeafList(map);
        DynamicObjectCollection treeNodes = this.getModel().getEntryEntity(TREEENTRYENTITY);
        String parentNumber = (String) this.getModel().getValue("number");
        for (DynamicObject treeNode : treeNodes) {
            String subnumber = treeNode.getString(SUB_NUMBER);
            // The long number is computed before getLevel on each row. Because of this order, a
            // cyclic chain is caught by getLongValue's guard before getLevel, which has no guard,
            // recurses on it.
            treeNode.set(LONGNUMBER, StringUtils.join(getLongValue(subnumber, map, SUB_NUMBER).toArray(), "."));
            treeNode.set(FULLNAME, StringUtils.join(getLongValue(subnumber, map, PROJECT_NAME).toArray(), "."));
            treeNode.set(LEVEL, getLevel(subnumber, map));
            // A row is a leaf unless some row names its subnumber as a parent.
            treeNode.set(ISLEAF, !noLeafList.contains(subnumber));
            treeNode.set("parentnumber", parentNumber);
        }
    }


    private Map<String, Map<String, String>> getTreeMap() {
        Map<String, Map<String, String>> treesMap = new HashMap(10);
        DynamicObjectCollection treeNodes = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject treeNode : treeNodes) {
            String subnumber = treeNode.getString(SUB_NUMBER);
            // Rows with a duplicate subnumber are skipped, so the first such row supplies the node
            // used for all of them.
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

    private List<String> getLongValue(String subNumber, Map<String, Map<String, String>> treeMap, String type) {
        List<String> list = new ArrayList<>();
        Map<String, String> node = treeMap.get(subNumber);
        if (!ObjectUtils.isEmpty(node)) {
            String parentId = node.get(PARENTID);
            // The walk climbs parents until the parent is empty or "0", or until it names a number
            // missing from the map. In that last case the path starts at this node.
            if (!ObjectUtils.isEmpty(parentId) && !StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
                try {
                    list.addAll(getLongValue(parentId, treeMap, type));
                } catch (StackOverflowError e) {
                    throw new KDBizException(ResManager.loadKDString("父级ID存在循环引用", "TccitBizDefEdit_0", "taxc-tpo", new Object[0]));
                }
            }
            // Values run from the root down to this node. Example: A (parent "0"), B (parent A), C
            // (parent B) give C the long number "A.B.C".
            list.add(node.get(type));
        }
        return list;
    }

    private int getLevel(String subNumber, Map<String, Map<String, String>> treeMap) {
        int level = 1;
        Map<String, String> node = treeMap.get(subNumber);
        // An unknown number counts as one level. A row whose parent is missing from the map
        // therefore gets level 2, even though its long number holds only itself.
        if (null == node) {
            return level;
        }
        String parentId = node.get(PARENTID);
        if (ObjectUtils.isEmpty(parentId) || StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT)) {
            return level;
        } else {
            // Each step up adds one: for the A/B/C chain, C gets 3.
            level += getLevel(parentId, treeMap);
            return level;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit taxationsys = this.getControl(TAXATIONSYS);
        taxationsys.addBeforeF7SelectListener(this);
    }

    private List<String> getNoLeafList(Map<String, Map<String, String>> map) {
        List<String> list = new ArrayList<>();
        map.forEach((key, value) -> {
            // Every parent other than "0" is collected, an empty one included; duplicates don't
            // matter because the list is only queried with contains.
            if (!StringUtils.equalsIgnoreCase(value.get(PARENTID), SUPER_ROOT)) {
                list.add(value.get(PARENTID));
            }
        });

        return list;
    }

    /**
     * 重写一下过滤方式，目前主要是按日期进行过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 过滤日期查询生效日期小于等于当前日期且有效期大于等于当前日期或无有效期的准则
        Date currentDate = new Date();
        QFilter nullQ = QFilter.isNull("expdate").and("activedate", "<=", currentDate);
        QFilter dateQ = new QFilter("expdate", ">=", currentDate)
                .and(new QFilter("activedate", "<=", currentDate));
        QFilter notNullQ = QFilter.isNotNull("expdate").and(dateQ);
        // Taken together, a record is shown when activedate <= today and expdate is either empty
        // or >= today.
        QFilter lastDateQ = nullQ.or(notNullQ);
        listShowParameter.getListFilterParameter().setFilter(lastDateQ);
    }
}
