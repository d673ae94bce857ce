/*
 * Lets the user pick row and column dimension members for a model and hands the chosen leaves back
 * to the calling form. Each dimension has a member tree, a multi-select F7 field that narrows the
 * tree, a grid of selected leaves and a count label; keys are built from the flag "row" or
 * "column", as in rowtree, entryentity_row and label_row. Building a tree from the model's members
 * clears its grid. Checking tree nodes then syncs leaves into the grid, and grid delete operations
 * uncheck the tree in turn. Submit keeps only grid rows whose ids are leaf member numbers in the
 * database and returns them under "row" and "column".
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * Registered as its own F7 and tree-check listener, so one set of handlers serves both dimensions
 * and tells them apart by control key.
 */
public class DimensionSelectPlugin extends AbstractFormPlugin
        implements AfterF7SelectListener, BeforeF7SelectListener, TreeNodeCheckListener {


    /**
     * Equals "row" + "tree", so code that builds the key from a flag reaches the same control.
     */
    private static final String ROW_TREE = "rowtree";


    /**
     * Equals "column" + "tree", which loadSelectedList and loadTreeSelected rebuild from the flag.
     */
    private static final String COLUMN_TREE = "columntree";
    /**
     * Grid rows are pushed to the model in chunks of this many rows instead of one call per leaf.
     */
    private static final int BATCHSIZE = 1000;

    /**
     * Maps each F7 field key to the tree it filters; afterF7Select relies on it to find the target
     * tree.
     */
    private static Map<String, String> SEARCH_MAP = new HashMap<String, String>(4) {
        {
            put("mulbasedatafield", ROW_TREE);
            put("mulbasedatafield1", COLUMN_TREE);
        }
    };

    /**
     * Maps each tree key to the member entity it is built from, used when an F7 selection rebuilds
     * that tree.
     */
    private static Map<String, String> TREE_MAP = new HashMap<String, String>(4) {
        {
            put(ROW_TREE, "tpo_row_member");
            put(COLUMN_TREE, "tpo_col_member");
        }
    };

    /**
     * Both F7 fields and both trees must be registered here, or their select and check events
     * never reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_cancel", "btn_submit");
        MulBasedataEdit rowEdit = (MulBasedataEdit) getControl("mulbasedatafield");
        MulBasedataEdit columnEdit = (MulBasedataEdit) getControl("mulbasedatafield1");
        rowEdit.addAfterF7SelectListener(this);
        columnEdit.addAfterF7SelectListener(this);
        rowEdit.addBeforeF7SelectListener(this);
        columnEdit.addBeforeF7SelectListener(this);

        TreeView rowTree = (TreeView) getView().getControl(ROW_TREE);
        rowTree.addTreeNodeCheckListener(this);
        TreeView columnTree = (TreeView) getView().getControl(COLUMN_TREE);
        columnTree.addTreeNodeCheckListener(this);

    }

    /**
     * Any tree other than the row tree is treated as the column tree, which holds because only
     * these two trees are registered.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        String key = treeView.getKey();
        if (ROW_TREE.equalsIgnoreCase(key)) {
            loadSelectedList("row");
        } else {
            loadSelectedList("column");
        }
    }

    /**
     * Makes the selected grid match the checked leaves of one tree, keeping rows already present
     * so their grid order is preserved.
     */
    private void loadSelectedList(String flag) {
        TreeView treeView = (TreeView) getView().getControl(flag + "tree");
        TreeView.TreeState treeState = treeView.getTreeState();
        List<Map<String, Object>> selectNodes = treeState.getCheckedNodes();
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        // Only leaves count: the synthetic ROOT and nodes flagged isParent are skipped, so
        // checking a parent adds just its leaf descendants.
        List<Map<String, Object>> leafNodes = selectNodes.stream().filter(v -> !"ROOT".equals(v.get("id")) && !Boolean.TRUE.equals(v.get("isParent"))).collect(Collectors.toList());
        Label label = (Label) getControl("label_" + flag);
        label.setText(String.format(ResManager.loadKDString("已选（%s）", "DimensionSelectPlugin_5", "taxc-tpo", new Object[0]), leafNodes.size()));
        // The grid is rewritten between beginInit and endInit, and updateView then redraws it once
        // at the end.
        getModel().beginInit();
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + flag);

        // Rows whose id is no longer checked are removed first, so unchecking a node drops its
        // row.
        DynamicObjectCollection removeEntries = entries.stream().filter(entry -> !selectNodeIds.contains((entry.getString("id_" + flag)))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        entries.removeAll(removeEntries);
        // Ids already in the grid; leaves found here are skipped, and each newly added id is put
        // in, so a leaf is never added twice.
        Set<String> idSet = entries.stream().map(entry -> entry.getString("id_" + flag)).collect(Collectors.toSet());
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        TableValueSetter vs = getTableValueSetter(flag);

        int size = leafNodes.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> data = leafNodes.get(i);
            String id = (String) data.get("id");
            if (idSet.contains(id)) {
                continue;
            }
            loadRowData(data, vs);
            int rowCount = vs.getCount();
            // With 2500 new leaves, two full batches of 1000 are written inside the loop and the
            // remaining 500 after it.
            if (rowCount >= BATCHSIZE) {
                model.batchCreateNewEntryRow("entryentity_" + flag, vs);
                vs = getTableValueSetter(flag);
            }
            idSet.add(id);
        }

        // Flushes the last partial batch; a count of zero means every leaf was already present.
        int rowCount = vs.getCount();
        if (rowCount > 0) {
            model.batchCreateNewEntryRow("entryentity_" + flag, vs);
        }

        getModel().endInit();
        getView().updateView("entryentity_" + flag);
    }

    /**
     * The field order here must match the value order in loadRowData, because rows are matched to
     * fields by position.
     */
    private TableValueSetter getTableValueSetter(String flag) {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("name_" + flag);
        vs.addField("id_" + flag);
        vs.addField("parentid_" + flag);
        return vs;
    }

    /**
     * Fills name, id and parentid from the tree node's text, id and parentid keys, in the order
     * set by getTableValueSetter.
     */
    private void loadRowData(Map<String, Object> data, TableValueSetter vs) {
        List<String> fields = vs.getFields();
        Object[] container = new Object[fields.size()];
        int index = 0;
        container[index++] = data.get("text");
        container[index++] = data.get("id");
        container[index++] = data.get("parentid");
        vs.addRow(container);
    }

    /**
     * Empties one dimension's grid and resets its label to zero; buildTree calls it because the
     * old selection refers to nodes that were replaced.
     */
    private void clearSelectedList(String flag) {
        getModel().deleteEntryData("entryentity_" + flag);
        Label label = (Label) getControl("label_" + flag);
        label.setText(String.format(ResManager.loadKDString("已选（%s）", "DimensionSelectPlugin_5", "taxc-tpo", new Object[0]), 0));
    }

    /**
     * Operation keys carry the dimension after the underscore, so "movetop_column" splits to
     * "column" and "deleteentry_row" to "row".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.startsWith("deleteentry_")) {
            loadTreeSelected(operateKey.split("_")[1]);
        } else if (operateKey.startsWith("movetop_")) {
            setEntryRowTop(operateKey.split("_")[1]);
        } else if (operateKey.startsWith("movebuttom_")) {
            setEntryRowBottom(operateKey.split("_")[1]);
        }
    }

    /**
     * Runs after grid rows are deleted: it updates the label to the remaining row count and
     * unchecks tree leaves with no row left.
     */
    private void loadTreeSelected(String flag) {
        TreeView treeView = (TreeView) getView().getControl(flag + "tree");
        TreeView.TreeState treeState = treeView.getTreeState();
        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + flag);

        Label label = (Label) getControl("label_" + flag);
        label.setText(String.format(ResManager.loadKDString("已选（%s）", "DimensionSelectPlugin_5", "taxc-tpo", new Object[0]), entries.size()));

        Set<String> idSet = entries.stream().map(entry -> entry.getString("id_" + flag)).collect(Collectors.toSet());

        List<Map<String, Object>> selectNodes = treeState.getCheckedNodes();

        // Only checked leaves (not ROOT, not isParent) missing from the grid are unchecked; parent
        // nodes are left to the tree control.
        List<String> removeNodes = selectNodes.stream().filter(v -> !"ROOT".equals(v.get("id")) && !Boolean.TRUE.equals(v.get("isParent")) && !idSet.contains(v.get("id"))).map(v -> (String) v.get("id")).collect(Collectors.toList());
        treeView.uncheckNodes(removeNodes);
    }

    /**
     * Moves the grid rows currently selected in that dimension to the top.
     */
    private void setEntryRowTop(String flag) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity_" + flag);
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected the user is shown an error notification.
        if (selectRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "DimensionSelectPlugin_6", "taxc-tpo", new Object[0]));
        }
        getModel().setEntryRowTop("entryentity_" + flag, selectRows);
    }

    /**
     * Moves the grid rows currently selected in that dimension to the bottom.
     */
    private void setEntryRowBottom(String flag) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity_" + flag);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "DimensionSelectPlugin_6", "taxc-tpo", new Object[0]));
        }
        getModel().setEntryRowBottom("entryentity_" + flag, selectRows);
    }


    /**
     * Without a modelid custom parameter the trees stay empty; otherwise both are built from all
     * members passing the default filters.
     */
    public void afterCreateNewData(EventObject e) {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if (modelid == null) {
            return;
        }
        // One list serves both trees, which works because buildTree only reads it.
        ArrayList<QFilter> qFilters = getDefaultFilters();
        buildTree(ROW_TREE, "tpo_row_member", qFilters);
        buildTree(COLUMN_TREE, "tpo_col_member", qFilters);
    }

    /**
     * Returns a new mutable list on each call, so afterF7Select can append its own filter without
     * affecting other callers.
     */
    private ArrayList<QFilter> getDefaultFilters() {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        ArrayList<QFilter> qFilters = new ArrayList<>(2);
        // Restricts members to status "C", enable "1" and the model passed in by the opening form.
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        qFilters.add(new QFilter("model", QCP.equals, modelid));
        return qFilters;
    }

    /**
     * Submit checks the selection in stages and returns only when both dimensions still have leaf
     * rows; cancel closes without data.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_submit".equals(key)) {
            TreeView rowTreeView = (TreeView) getView().getControl(ROW_TREE);
            TreeView columnTreeView = (TreeView) getView().getControl(COLUMN_TREE);
            // These are the tree's checked node ids, the same the selected grids mirror; they are
            // member numbers because buildTree uses the number as node id.
            List<String> rowids = rowTreeView.getTreeState().getCheckedNodeIds();
            List<String> columids = columnTreeView.getTreeState().getCheckedNodeIds();
            // The first check is on raw tree check state, which includes parent nodes and ROOT,
            // before any leaf test.
            if (EmptyCheckUtils.isEmpty(rowids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员", "DimensionSelectPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }
            if (EmptyCheckUtils.isEmpty(columids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员", "DimensionSelectPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }

            // Asks the database which checked numbers are real leaf members, so the leaf test does
            // not depend on the tree's isParent flag.
            QFilter qFilter = new QFilter("isleaf", QCP.equals, true);
            DynamicObjectCollection rowQuery = QueryServiceHelper.query("tpo_row_member", "number", new QFilter[]{new QFilter("number", QCP.in, rowids), qFilter});
            DynamicObjectCollection colQuery = QueryServiceHelper.query("tpo_col_member", "number", new QFilter[]{new QFilter("number", QCP.in, columids), qFilter});
            Set<String> rowSet = rowQuery.stream().map(a -> a.getString("number")).collect(Collectors.toSet());
            Set<String> colSet = colQuery.stream().map(a -> a.getString("number")).collect(Collectors.toSet());

            DynamicObjectCollection rowEntries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_row");
            DynamicObjectCollection columnEntries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_column");

            // The returned node maps are built from grid rows, so their order is the grid order
            // after any move top or bottom.
            List<Map<String, Object>> rowList = rowEntries.stream().map(entry -> {
                Map<String, Object> node = new HashMap<>(4);
                node.put("id", entry.getString("id_row"));
                node.put("text", entry.getString("name_row"));
                node.put("parentid", entry.getString("parentid_row"));
                node.put("isParent", false);
                return node;
            }).collect(Collectors.toList());
            List<Map<String, Object>> columnList = columnEntries.stream().map(entry -> {
                Map<String, Object> node = new HashMap<>(4);
                node.put("id", entry.getString("id_column"));
                node.put("text", entry.getString("name_column"));
                node.put("parentid", entry.getString("parentid_column"));
                node.put("isParent", false);
                return node;
            }).collect(Collectors.toList());

            // Keeps only grid rows whose id is among the leaf numbers found, so a row is returned
            // only if it is both in the grid and still checked as a leaf.
            List<Map<String, Object>> rowListMap = rowList.stream().filter(a -> rowSet.contains(a.get("id"))).collect(Collectors.toList());
            List<Map<String, Object>> columnListMap = columnList.stream().filter(a -> colSet.contains(a.get("id"))).collect(Collectors.toList());

            if (EmptyCheckUtils.isEmpty(rowListMap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员叶子节点", "DimensionSelectPlugin_3", "taxc-tpo", new Object[0]));
                return;
            }
            if (EmptyCheckUtils.isEmpty(columnListMap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员叶子节点", "DimensionSelectPlugin_4", "taxc-tpo", new Object[0]));
                return;
            }
            // Repeats the ROOT and isParent filter on the maps; the empty checks below it reuse
            // the earlier messages.
            List<Map<String, Object>> rowLeaves = new ArrayList<>(rowListMap.size());
            for (Map<String, Object> map : rowListMap) {
                if ("ROOT".equals(map.get("id")) || Boolean.TRUE.equals(map.get("isParent"))) {
                    continue;
                }
                rowLeaves.add(map);
            }
            rowListMap = rowLeaves;
            List<Map<String, Object>> columnLeaves = new ArrayList<>(rowListMap.size());
            for (Map<String, Object> map : columnListMap) {
                if ("ROOT".equals(map.get("id")) || Boolean.TRUE.equals(map.get("isParent"))) {
                    continue;
                }
                columnLeaves.add(map);
            }
            columnListMap = columnLeaves;

            if (rowListMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员", "DimensionSelectPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }
            if (columnListMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员", "DimensionSelectPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }
            // The same map is set as return data and passed to returnDataToParent before the view
            // closes.
            Map<String, Object> returnData = new HashMap();
            returnData.put("row", rowListMap);
            returnData.put("column", columnListMap);
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("btn_cancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Replaces a tree's nodes with members matching the filters, nested by parent number under a
     * synthetic root, and clears that dimension's grid.
     */
    private void buildTree(String treeViewId, String dimensionEntityId, List<QFilter> filters) {
        // The parent's number is read under the alias "parent" so it can be matched against the
        // child nodes' number ids.
        final DynamicObjectCollection members = QueryServiceHelper.query(dimensionEntityId, "isleaf,id,number,name,parent.number as parent", filters.toArray(new QFilter[filters.size()]));
        final List<TreeNode> nodeList = new ArrayList<>();
        for (final DynamicObject obj : members) {
            final TreeNode node = new TreeNode();
            final String number = obj.getString("number");
            final String name = obj.getString("name");
            final String parentid = obj.getString("parent");
            // Node ids are member numbers, which is why submit later matches checked ids against
            // the number field.
            node.setId(number);
            node.setText(name);
            node.setType(number);
            node.setParentid(parentid);
            nodeList.add(node);
        }
        // TreeUtils.buildWithChildren links the flat list by id and parentid into the nested list
        // added under the root.
        final List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        final TreeNode root = createRoot();
        root.addChildren(treeNodes);
        setTreeNode(treeViewId, root);
        // A rebuilt tree has nothing checked, so the grid and label are cleared to match.
        clearSelectedList(treeViewId.equalsIgnoreCase(ROW_TREE) ? "row" : "column");
    }

    /**
     * The "ROOT" id is the marker the leaf filters elsewhere skip.
     */
    private TreeNode createRoot() {
        TreeNode root = new TreeNode();
        root.setId("ROOT");
        root.setText(ResManager.loadKDString("根节点", "DimensionSelectPlugin_2", "taxc-tpo", new Object[0]));
        root.setParentid("");
        return root;
    }

    /**
     * Clears the tree before adding the new root, so a rebuild replaces the old nodes instead of
     * appending to them.
     */
    private void setTreeNode(String treeName, TreeNode rootNode) {
        final TreeView treeView = (TreeView) getView().getControl(treeName);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        rootNode.setIsOpened(true);
    }

    /**
     * Rebuilds the tree paired with the F7 field so it holds only the picked members, keeping the
     * default filters.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        ArrayList<QFilter> defaultFilters = getDefaultFilters();
        BasedataEdit edit = (BasedataEdit) afterF7SelectEvent.getSource();
        String key = edit.getKey();
        String treeViewId = SEARCH_MAP.get(key);
        ListSelectedRowCollection selectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        List<String> inputTexts = afterF7SelectEvent.getInputTexts();
        // Rows picked in the list view take priority, filtered by their primary keys.
        if (selectedRowCollection != null && selectedRowCollection.size() > 0) {
            defaultFilters.add(new QFilter("id", QCP.in, selectedRowCollection.getPrimaryKeyValues()));
            buildTree(treeViewId, TREE_MAP.get(treeViewId), defaultFilters);
        } else if (inputValues != null && inputValues.size() > 0) {
            // Typed values are parsed as long ids; Long.parseLong throws NumberFormatException on
            // a value that is not numeric.
            List<Long> ids = inputValues.stream().map(a -> Long.parseLong(a.toString())).collect(Collectors.toList());
            defaultFilters.add(new QFilter("id", QCP.in, ids));
            buildTree(treeViewId, TREE_MAP.get(treeViewId), defaultFilters);
        } else if (EmptyCheckUtils.isNotEmpty(inputTexts)) {
            List<String> numbers = new ArrayList<>(16);
            for (String inputText : inputTexts) {
                if (inputText != null) {
                    String[] split = inputText.split(",");
                    numbers.addAll(Arrays.asList(split));
                }
            }
            if (numbers.size() > 0) {
                defaultFilters.add(new QFilter("number", QCP.in, numbers));
                buildTree(treeViewId, TREE_MAP.get(treeViewId), defaultFilters);
            }
        }
    }

    /**
     * Gives the F7 list and its tree the same default filters, so the picker offers only members
     * that can appear in the trees.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ArrayList<QFilter> defaultFilters = getDefaultFilters();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.getTreeFilterParameter().setQFilters(defaultFilters);
        formShowParameter.getListFilterParameter().setQFilters(defaultFilters);
    }

}
