/*
 * Backs a form whose entry grid holds a tree of financial report items, each row with a number, a
 * name, a description and a parent picked from the saved tree node entity. Before a picker opens,
 * it narrows the parent choices to the bill's own nodes, minus the edited row's node and its
 * descendants, and narrows the table types to those tied to the chosen accounting standard. On
 * save it rebuilds each row's long number, full name, level and leaf flag from the parent links
 * held in a map keyed by nodeKey. Entry deletion is checked against access configurations in
 * beforeDoOperation, which passes the selected ids and their descendant map through the page
 * cache. afterDoOperation then reads that cache, drops descendant and orphaned rows, and rebuilds
 * the grid.
 */
package kd.taxc.tpo.formplugin.bbbs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/**
 * Listens to two pickers: parentid is wired in initialize and tabletype in registerListener, and
 * both reach beforeF7Select, which branches on the field name.
 */
public class FinancialItemsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String XMMX_TABLE = "xmmx_table";
    private static final String PARENT_ID = "parentid";
    private static final String NUMBER = "number";

    private static final String PROJECT_NUMBER = "pronumber";
    private static final String PROJECT_NAME = "proname";

    private static final String PARENTID = "parentid";
    private static final String LEVEL = "levelcopy";
    private static final String ISLEAF = "leaf";
    private static final String LONGNUMBER = "longnumbercopy";
    private static final String FULLNAME = "fullnamecopy";
    private static final String TPO_BBBSCWBBXM_TREE = "tpo_bbbscwbb_tree";
    private static final String TPO_BBBSCWBBXM = "tpo_bbbscwbb";
    private static final String ID = "id";

    /**
     * Entry-qualified key, so setValue with a row index writes the grid column; used when rows are
     * re-created after a delete.
     */
    private static final String XMMX_TABLE_ID = "xmmx_table.id";
    private static final String XMMX_TABLE_PRONUMBER = "xmmx_table.pronumber";
    private static final String PARENT = "parent";
    private static final String XMMX_TABLE_PRONAME = "xmmx_table.proname";
    private static final String DESCRIBE = "describe";
    private static final String XMMX_TABLE_PARENT_ID = "xmmx_table.parentid";
    private static final String KIZZHZD = "kjzzhzd";
    private static final String ACCESS_PROJECT = "accessproject";
    private static final String ACCOUNT_STANDARD = "accountstandard";
    private static final String REPORT_TYPE = "reporttype";
    private static final String TPO_BBBSCWBB = "tpo_bbbscwbb";
    private static final String KJZZHZD = "kjzzhzd";


    private static final String TABLE_TYPE = "tabletype";


    private static final String TCVVT_ACCESS_CONFIG = "tcvvt_accessconfig";
    private static final String ORG = "org";
    private static final String TPO_BBBSCWBB_TREE = "tpo_bbbscwbb_tree";
    /**
     * Used both as the id value that marks rows or a bill without a saved id and as a parent id
     * that counts as no parent.
     */
    private static final String SUPER_ROOT = "0";
    private static final String TREEENTRYENTITY = "xmmx_table";
    private static final String ENTRYNAME = "proname";

    @Override
    public void initialize() {
        BasedataEdit parentid = this.getView().getControl(PARENT_ID);
        parentid.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(TABLE_TYPE);
        basedataEdit.addBeforeF7SelectListener(this);

    }


    /**
     * When called for the accounting standard field, it clears the table type, so a type chosen
     * under the earlier standard is not kept.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        if (KJZZHZD.equals(e.getProperty().getName())) {

            this.getModel().setValue(TABLE_TYPE, null);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        if (PARENT_ID.equals(fieldName)) {
            // Passes the login organisation to the picker form as the orgid custom parameter.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("orgid", RequestContext.get().getOrgId());
            BasedataEdit basedataEdit = (BasedataEdit) beforeF7SelectEvent.getSource();
            basedataEdit.getModel().getValue(PROJECT_NAME).toString();
            String number = (String) basedataEdit.getModel().getValue(PROJECT_NUMBER);
            DynamicObjectCollection treeNodes = this.getModel().getEntryEntity(TREEENTRYENTITY);

            // Keyed by item number, so a repeated number keeps the last row; it is used only to
            // test whether a saved node's number is still in the grid.
            Map<String, DynamicObject> treeMap = new HashMap<>();
            String mid=null;
            for (DynamicObject dynamicObject : treeNodes) {
                treeMap.put(dynamicObject.getString(PROJECT_NUMBER), dynamicObject);
            }

            // Ids gathered here are hidden: the picker lists only nodes whose id is not in this
            // set.
            Set<Long> ids = new HashSet<>();

            mid = this.getView().getModel().getDataEntity().getString("id");
            // Saved bill: an id other than null and "0".
            if (mid != null && !SUPER_ROOT.equals(mid)) {
                // Nodes that belong to other bills are never offered as parents.
                DynamicObjectCollection otherNodes = QueryServiceHelper.query(TPO_BBBSCWBBXM_TREE, "id,number",
                        new QFilter[]{
                                new QFilter("mid", "!=", Long.valueOf(mid))});
                for (DynamicObject dynamicObject : otherNodes) {
                    ids.add(dynamicObject.getLong(ID));
                }

                // Nodes of this bill whose number no longer appears in the grid, for example rows
                // deleted but not yet saved, are hidden as well.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TPO_BBBSCWBBXM_TREE, "id,number",
                        new QFilter[]{
                                new QFilter("mid", "=", Long.valueOf(mid))});
                for (DynamicObject treeNode : dynamicObjects) {
                    if (treeMap != null && !treeMap.containsKey(treeNode.get(NUMBER))) {
                        ids.add(Long.valueOf(treeNode.get(ID).toString()));
                    }
                }

                // If the edited row's number is already a saved node of this bill, that node and
                // every grid descendant are hidden. A row then cannot pick itself or a descendant,
                // which would create a parent cycle that the recursive walks could not finish.
                // Example: in A→B→C, editing A hides A, B and C.
                DynamicObjectCollection ownNodes = QueryServiceHelper.query(TPO_BBBSCWBBXM_TREE, ID,
                        new QFilter[]{
                                new QFilter(NUMBER, "=",number).and("mid","=",Long.valueOf(mid))});
                if(ownNodes!=null &&ownNodes.size()>0){
                    String parentid = null;
                    if(null!=basedataEdit.getModel().getValue(PARENT_ID)){
                        parentid = basedataEdit.getModel().getValue(PARENT_ID).toString();
                    }
                    basedataEdit.getModel().getValue(ID).toString();

                    ids.add(Long.valueOf(ownNodes.get(0).get(ID).toString()));
                    DynamicObjectCollection collection = this.getModel().getEntryEntity(TREEENTRYENTITY);
                    getChildIds(collection,ownNodes.get(0).get(ID).toString(),ids);
                }
            } else {
                // Unsaved bill: every tree node id is hidden, so the picker lists nothing.
                DynamicObjectCollection allNodes = QueryServiceHelper.query(TPO_BBBSCWBBXM_TREE, ID, new QFilter[0]);
                for (DynamicObject dynamicObject : allNodes) {
                    ids.add(dynamicObject.getLong(ID));
                }
            }

            // The same exclusion goes to both the list filter and the tree panel filter, so
            // neither view shows a hidden node.
            ListShowParameter ls = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ls.getListFilterParameter().setFilter(new QFilter(ID, "not in", ids));
            List<QFilter> qFilters = new ArrayList<QFilter>();
            QFilter qFilter = new QFilter(ID, "not in", ids);
            qFilters.add(qFilter);
            ls.getTreeFilterParameter().setQFilters(qFilters);

        } else if (fieldName.equals(TABLE_TYPE)) {

            // Table types depend on the standard, so the picker is cancelled with a notice until
            // one is chosen.
            DynamicObject kjzz = (DynamicObject)this.getModel().getValue(KJZZHZD);
            if (null == kjzz) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择会计准则或制度", "FinancialItemsPlugin_0", "taxc-tpo", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Filtering on an entry field returns one row per matching entry, so an id can repeat.
            // The second query by id in that list gives each report type once.
            DynamicObjectCollection matchedTypes = QueryServiceHelper.query("tpo_reporttype","id,entryentity.sykjzzhzd,entryentity.presetrule",new QFilter[]{
                    new QFilter("entryentity.sykjzzhzd","=",kjzz.getLong("id"))});
            List<Long> matchedTypeIds = new ArrayList<>();
            for (DynamicObject dynamicObject : matchedTypes) {
                matchedTypeIds.add(dynamicObject.getLong("id"));
            }
            List<Long> reportTypeIds = new ArrayList<>();
            DynamicObjectCollection reportTypes = QueryServiceHelper.query("tpo_reporttype", "id,number,name", new QFilter[]{new QFilter("id", "in", matchedTypeIds)});
            for (DynamicObject reportType : reportTypes) {
                reportTypeIds.add(reportType.getLong("id"));
            }
            ListShowParameter ls = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            ls.getListFilterParameter().setFilter(new QFilter("id", "in", reportTypeIds));
            // The current table type is cleared each time the picker opens.
            this.getModel().setValue(TABLE_TYPE,null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Save: rebuilds the derived tree columns before the data is written.
        if(args.getSource() instanceof Save){
        Map<String, Map<String, String>> map = getTreeMap();
        if (!ObjectUtils.isEmpty(map)) {
            updateTreeEntity(map);


        }} else if (args.getSource() instanceof DeleteEntry) {
                // Runs before the rows are removed, so the selected indexes still match the grid.
                EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
                int[] focusRows = entryGrid.getSelectRows();
                DynamicObjectCollection collection = new DynamicObjectCollection();
                List<DynamicObject> noNumberRows = new ArrayList<>();

                // Rows with an item number are kept for the reference check; rows without one are
                // dropped from the grid at once.
                for (int i : focusRows) {
                    if (this.getModel().getEntryRowEntity(TREEENTRYENTITY, i) != null) {
                        if (this.getModel().getEntryRowEntity(TREEENTRYENTITY, i).get(PROJECT_NUMBER) != null) {
                            collection.add(this.getModel().getEntryRowEntity(TREEENTRYENTITY, i));
                        } else {
                            // Removed after the walk, so each later selected index still points
                            // at its own row.
                            noNumberRows.add(this.getModel().getEntryRowEntity(TREEENTRYENTITY, i));
                        }
                    }
                }
                this.getModel().getEntryEntity(TREEENTRYENTITY).removeAll(noNumberRows);
                ArrayList<String> selectIds = new ArrayList<>();
                DynamicObjectCollection rows = this.getModel().getEntryEntity(TREEENTRYENTITY);
                // For a selected row whose id is "0", every grid row holding the same object at
                // property index 1 is removed now and then skipped. Saved rows add their id to
                // selectIds.
                for (DynamicObject temp : collection) {
                    if (temp.get(ID).toString() != null) {
                        if (temp.getString(ID).equals(SUPER_ROOT)) {
                            for (Iterator<DynamicObject> iterator = rows.iterator(); iterator.hasNext(); ) {
                                DynamicObject next = iterator.next();
                                if (next.get(1) == temp.get(1)) {
                                    iterator.remove();
                                }
                            }
                            continue;
                        }
                        selectIds.add(temp.get(ID).toString());
                    }
                }
                this.getView().getModel().getDataEntity().getString(ID);
                DynamicObjectCollection queryAll = this.getModel().getEntryEntity(TREEENTRYENTITY);
                // Maps each selected saved id to the set of descendant ids found through the
                // grid's parent links.
                Map<String, Set<String>> treeMap = new HashMap<>();
                createRelationSelectNode(queryAll, treeMap, selectIds);
                // Each selected id is checked together with its descendants. Every match shows an
                // error and cancels the delete, and the loop goes on, so several notices can
                // appear.
                for (String id : selectIds) {
                    Set<String> childIds = treeMap.get(id);
                    childIds.add(id);
                    // Loads the bill by its primary key to put the standard and table type names
                    // in the message; records[0] requires the bill to exist in storage.
                    DynamicObject[] records = BusinessDataServiceHelper.load(TPO_BBBSCWBB, "id,kjzzhzd,tabletype",
                            new QFilter[]{
                                    new QFilter("id", "=", this.getView().getModel().getDataEntity().getPkValue())});
                    String kjzz = records[0].getString("kjzzhzd.projectname");
                    String table = records[0].getString("tabletype.name");
                    List<Long> ids = new ArrayList<>(12);
                    for (Iterator<String> iterator = childIds.iterator(); iterator.hasNext(); ) {
                        ids.add(Long.valueOf(iterator.next()));
                    }
                    // Any access configuration whose accessproject is one of these ids blocks the
                    // delete, and its project name is listed in the message.
                    DynamicObject[] accessconfigs = BusinessDataServiceHelper.load("tcvvt_accessconfig", "id,accessproject,number,org", new QFilter[]{
                            new QFilter("accessproject", "in", ids)
                    });
                    if (accessconfigs != null && accessconfigs.length > 0) {
                        StringBuilder access = new StringBuilder();
                        for (int i = 0; i < accessconfigs.length; i++) {
                            access.append(accessconfigs[i].getString("accessproject.name"));
                            access.append(" ");
                        }

                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前数据或其下级项目已被报表报告的取数配置引用，不允许删除：%1$s  %2$s  %3$s", "FinancialItemsPlugin_1", "taxc-tpo", new Object[0]), kjzz, table, access));
                        args.setCancel(true);
                    }
                }
                // Cached for afterDoOperation, and written only when at least one saved row was
                // selected.
                if (selectIds != null && selectIds.size() > 0) {
                    this.getView().getPageCache().put("selectIds", JsonUtil.toJson(selectIds));
                    this.getView().getPageCache().put("treeMap", JsonUtil.toJson(treeMap));
                }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getSource();
        if (args.getSource() instanceof DeleteEntry) {
            // Only a saved bill is reshaped after a delete.
            String mid = this.getView().getModel().getDataEntity().getString(ID);
            if(mid != null && !SUPER_ROOT.equals(mid)){
                Map<String, List<String>> treeMap =null;
                List<String> selectIds =null;
                if (this.getView().getPageCache().get("treeMap") != null) {
                    // Read back from JSON, the descendant sets come out as lists of strings.
                    // Without a cached map, the loop below removes nothing, and only the orphan
                    // pass acts.
                    treeMap = JsonUtil.fromJson(this.getView().getPageCache().get("treeMap"),
                            Map.class);
                    selectIds = JsonUtil.fromJsonList(this.getView().getPageCache().get("selectIds"),
                            String.class);
                }else {
                    treeMap = new HashMap<>();
                    selectIds = new ArrayList<>();
                }
                DynamicObjectCollection collection = this.getModel().getEntryEntity(TREEENTRYENTITY);
                // Removes from the grid each remaining descendant of a deleted saved row, skipping
                // rows whose id is "0".
                for (String id : selectIds) {
                    List<String> childIds = treeMap.get(id);
                    if (childIds != null&&childIds.size()>0) {
                        for(int i =0;i<childIds.size();i++){
                            for (Iterator<DynamicObject> iterator = collection.iterator(); iterator.hasNext(); ) {
                                DynamicObject next = iterator.next();
                                if (next.getString("id").equals(childIds.get(i))&&!next.getString("id").equals(SUPER_ROOT)) {
                                    iterator.remove();
                                }
                            }

                        }

                    }
                }
                // Orphan pass: an unsaved row is removed when its parent's id is not among the
                // saved rows still present. Example: a new row under saved B goes when B was
                // deleted.
                Iterator<DynamicObject> itor = collection.iterator();
                Set<Long> savedRowIds = new HashSet<>();
                for (DynamicObject dy : collection) {
                    if (dy.getLong("id") != 0) {
                        savedRowIds.add(dy.getLong("id"));
                    }
                }
                while (itor.hasNext()) {
                    DynamicObject next = itor.next();
                    if (next.getLong("id") == 0 && next.get("parentid") != null) {
                        if (!savedRowIds.contains(((DynamicObject) next.get("parentid")).getLong("id"))) {
                            itor.remove();
                        }
                    }

                }
                // Clears the grid and re-creates one row per remaining entry, copying only name,
                // parent, id, number and description. Level, long number, full name and leaf are
                // not copied; updateTreeEntity sets them again on the next save.
                this.getModel().beginInit();
                this.getModel().deleteEntryData(TREEENTRYENTITY);

                for (DynamicObject temp : collection) {
                    int row = this.getModel().createNewEntryRow(TREEENTRYENTITY);
                    this.getModel().setValue(PROJECT_NAME, temp.get(PROJECT_NAME), row);
                    this.getModel().setValue(PARENT_ID, temp.get(PARENT_ID), row);
                    this.getModel().setValue(XMMX_TABLE_ID, temp.get(ID), row);
                    this.getModel().setValue(PROJECT_NUMBER, temp.get(PROJECT_NUMBER), row);
                    this.getModel().setValue("describe", temp.get("describe"), row);
                }
                this.getModel().endInit();
                this.getView().updateView(TREEENTRYENTITY);

            }

        }
    }

    /**
     * Builds the map beforeDoOperation caches: each selected id maps to all its descendants, not
     * including itself.
     */
    private void createRelationSelectNode(DynamicObjectCollection collection, Map<String, Set<String>> map, List<String> selectIds) {
        for (String selectId : selectIds) {
            Set<String> ids = new HashSet<>();
            collectChildIds(collection, selectId, ids);
            map.put(selectId, ids);
        }
    }

    /**
     * Depth-first walk: a row is a child when its parent's id equals rootId, and its own children
     * are then added. A root of "0" yields nothing. Example: with B under A and C under B, rootId
     * A gives {B, C}.
     */
    private void collectChildIds(DynamicObjectCollection collection, String rootId, Set<String> ids)
    {
        for (DynamicObject dynamicObject : collection) {
            if ((dynamicObject.get("id")!= null)&&(dynamicObject.get("parentid") != null)){
                String parent =((DynamicObject)dynamicObject.get("parentid")).get("id").toString();

                if (rootId.equals(parent)&&(!rootId.equals(SUPER_ROOT))) {
                    String root = dynamicObject.get("id").toString();
                    ids.add(root);
                    collectChildIds(collection, root, ids);
                }
            }
        }
    }


    /**
     * Like collectChildIds but collects Long ids and has no root check. It also does not end if the
     * grid contains a parent cycle.
     */
    private void getChildIds(DynamicObjectCollection collection, String rootId, Set<Long> ids)
    {
        for (DynamicObject dynamicObject : collection) {
            if (dynamicObject.get("parentid") != null){
                String parent =((DynamicObject)dynamicObject.get("parentid")).get("id").toString();
                if (rootId.equals(parent)) {
                    String root = dynamicObject.get("id").toString();
                    ids.add(Long.valueOf(root));
                    getChildIds(collection, root, ids);
                }
            }
        }
    }

    /**
     * Editing a name copies it into the focused row's fullnamecopy, which save later rebuilds as
     * the dotted path of names.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        //子定义名称编辑后值相同操作
        if (StringUtils.equalsIgnoreCase(PROJECT_NAME, e.getProperty().getName())) {

            EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
            DynamicObject focusRow = getModel().getEntryRowEntity(TREEENTRYENTITY, entryGrid.getEntryState().getFocusRow());
            focusRow.set(PROJECT_NAME, focusRow.get(PROJECT_NAME));
            focusRow.set(FULLNAME, focusRow.get(PROJECT_NAME));

        }
        else if (StringUtils.equalsIgnoreCase(PROJECT_NUMBER, e.getProperty().getName())) {

            EntryGrid entryGrid = this.getView().getControl(TREEENTRYENTITY);
            DynamicObject focusRow = getModel().getEntryRowEntity(TREEENTRYENTITY, entryGrid.getEntryState().getFocusRow());
            focusRow.set(PROJECT_NUMBER, focusRow.get(PROJECT_NUMBER));

        }
    }

    /**
     * 数据保存时，通过对比节点上下级关系，判断父子级关系，更新叶子状态
     *
     * @param map
     */
    private void updateTreeEntity(Map<String, Map<String, String>> map) {
        // Holds the parent ids named by rows; a row whose key is in it has children.
        List noLeafList = getNoLeafList(map);
        DynamicObjectCollection treeNodes = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject treeNode : treeNodes) {
            String pronumber = treeNode.getString(PROJECT_NUMBER);
            String parentId =treeNode.getString(PARENT_ID);
            String id = nodeKey(treeNode);

            // leafcopy mirrors the current leaf flag as "0" or "1" before the flag is recomputed
            // below; the save operation mirrors the recomputed flag into it again.
            if ("false".equals(treeNode.getString("leaf"))) {
                treeNode.set("leafcopy", "0");
            } else {
                treeNode.set("leafcopy", "1");
            }
                // Example: node C under B under A with numbers 01, 02 and 03 gives the long number
                // "01.02.03", and the names give the full name in the same way. A root-level row
                // gets its own number and name, and level 1.
                treeNode.set(LONGNUMBER, StringUtils.join(getLongValue(id, map, PROJECT_NUMBER).toArray(), "."));
                treeNode.set(FULLNAME, StringUtils.join(getLongValue(id, map, PROJECT_NAME).toArray(), "."));
                treeNode.set(PROJECT_NAME, treeNode.getString(PROJECT_NAME));

                // Example: C under B under A gets level 3. A row whose parent id is not a key of
                // the map gets level 2, since getLevel returns 1 for a missing node.
                treeNode.set(LEVEL, getLevel(id, map));
            // A row is a leaf when no row names it as parent: the list holds parent ids.
            treeNode.set(ISLEAF, Boolean.valueOf(!noLeafList.contains(id)));
        }
    }

    /**
     * 获取前端树形Map
     *
     * @return
     */
    private Map<String, Map<String, String>> getTreeMap() {
        // Keyed by nodeKey: each row, saved or not, has its own entry.
        Map<String, Map<String, String>> treesMap = new HashMap(10);
        // Rows are read in grid order; the containsKey check keeps the first row for any key seen
        // twice.
        DynamicObjectCollection treeNodes = this.getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject treeNode : treeNodes) {
            String subnumber = nodeKey(treeNode);
            if (treesMap.containsKey(subnumber)) {
                continue;
            }
            Map<String, String> node = new HashMap<>();
            node.put(PROJECT_NUMBER, treeNode.getString(PROJECT_NUMBER));
            node.put(PROJECT_NAME, treeNode.getString(PROJECT_NAME));
            node.put(LEVEL, treeNode.getString(LEVEL));

            // The parent is stored as the referenced node's id, which matches the key nodeKey
            // gives saved rows. A row without a parent stores no parentid entry.
            if (treeNode.getDynamicObject(PARENT_ID) != null) {
                node.put(PARENT_ID, treeNode.getDynamicObject(PARENT_ID).get("id").toString());
            }


            treesMap.put(subnumber, node);
        }
        return treesMap;
    }

    /**
     * A saved row's id; an unsaved row, whose id is "0" like every other unsaved row, is told by its
     * sequence number.
     */
    private static String nodeKey(DynamicObject row) {
        String id = row.getString(ID);
        // Example: an unsaved row with seq 3 gets "new3", and a saved row with id 1024 keeps
        // "1024". No key can be "0".
        return SUPER_ROOT.equals(id) ? "new" + row.getInt("seq") : id;
    }

    /**
     * 获取父子级关系
     *
     * @param subNumber
     * @param treeMap
     * @param type
     * @return
     */
    private List<String> getLongValue(String subNumber, Map<String, Map<String, String>> treeMap, String type) {
        // Returns the chosen values from the highest reachable ancestor down to this node: the
        // parent path is added first and the node's own value last. A key missing from the map
        // gives an empty list, and that ends the recursion.
        List<String> list = new ArrayList<>();
        Map<String, String> node = treeMap.get(subNumber);
        if (!ObjectUtils.isEmpty(node)) {
            String parentId = node.get(PARENT_ID);
            // A null parent id still recurses, but with null as the key, which gives an empty
            // list. A "0" parent id recurses with "0", which is never a key, so it also stops
            // there. A root row therefore gets only its own value.
            if ((!ObjectUtils.isEmpty(parentId)) || (!StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT))) {
                list.addAll(getLongValue(parentId, treeMap, type));
            }
            list.add(node.get(type));
        }
        return list;
    }

    /**
     * 获取前端level
     *
     * @param subNumber
     * @param treeMap
     * @return
     */
    private int getLevel(String subNumber, Map<String, Map<String, String>> treeMap) {
        // Counts this node as 1 and adds the parent's level until the parent id is empty or "0".
        // Example: parent ids A←B←C give 1, 2 and 3.
        int level = 1;
        Map<String, String> node = treeMap.get(subNumber);
        if (null == node) {
            return level;
        }
        String parentId = node.get(PARENT_ID);
        if ((!ObjectUtils.isEmpty(parentId)) && (!StringUtils.equalsIgnoreCase(parentId, SUPER_ROOT))) {
            level += getLevel(parentId, treeMap);
        }

        return level;
    }

    /**
     * 获取父子关系对照表
     *
     * @param map
     * @return
     */
    private List<String> getNoLeafList(Map<String, Map<String, String>> map) {
        // One entry per row, so a shared parent repeats, and rows without a parent add null, which
        // matches no key. Parent ids are ids of referenced nodes, so an unsaved row's "new" key is
        // never among them and such a row counts as a leaf.
        List<String> list = new ArrayList<String>();
        //父id替代父number
        map.forEach((key, value) -> {
            if (!StringUtils.equalsIgnoreCase(value.get(PARENTID), SUPER_ROOT)) {
                list.add(value.get(PARENTID));
            }
        });
        return list;
    }
}
