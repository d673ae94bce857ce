// Stand-in of the host platform: a shown list over an entity. Opening one calls the list
// plug-ins' filter events and shows the stored rows that pass the filters; the user may set a
// column filter, search with the filter panel, click a hyperlink, open a bill, select rows and
// invoke an operation on them. Tree-list plug-ins add the filters of the tree, and a listener may
// give the provider of the rows shown. The selected rows are what the list returns to the form
// that opened it when it closes.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.host.DataStore;
import kd.bos.host.Json;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {
    private List<QFilter> filters = new ArrayList<>();
    private List<Object> selected = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> searched = new ArrayList<>();
    private ListSelectedRowCollection returnToParentData = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();
    private List<String> columns;
    private Map<String, List<Map<String, List<Object>>>> searchValues = Collections.emptyMap();

    protected ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, Metadata.of(parameter.getBillFormId()), parent);
    }

    public static ListView openList(ListShowParameter parameter, FormView parent) {
        ListView view = new ListView(parameter, parent);
        view.start();
        return view;
    }

    @Override
    protected String pluginSection() {
        return "list";
    }

    @Override
    protected void start() {
        super.start();
        com.alibaba.fastjson.JSONObject tree = meta.section("list").getJSONObject("tree");
        if (tree != null) {
            fire(p -> ((AbstractTreeListPlugin) p).initTreeToolbar(new java.util.EventObject(this)));
            fire(p -> ((AbstractTreeListPlugin) p).refreshNode(new RefreshNodeEvent(this)));
            treeModel.load(tree.getString("entity"));
            log("tree " + treeModel.getRoot());
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs();
        for (String field : meta.section("list").getJSONArray("fastFilter") == null ? new ArrayList<String>()
                : meta.section("list").getJSONArray("fastFilter").toJavaList(String.class)) {
            init.getFastFilterColumns().add(new FilterColumn(field));
        }
        // "commonFilter": field -> its default values; "schemeFilter": field -> the values of its combo
        com.alibaba.fastjson.JSONObject common = meta.section("list").getJSONObject("commonFilter");
        com.alibaba.fastjson.JSONObject scheme = meta.section("list").getJSONObject("schemeFilter");
        if (common != null) {
            common.forEach((field, defaults) -> {
                FilterColumn column = new kd.bos.filter.CommonFilterColumn(field);
                column.setDefaultValues((List<?>) defaults);
                init.getCommonFilterColumns().add(column);
            });
        }
        if (scheme != null) {
            scheme.forEach((field, values) -> {
                SchemeFilterColumn column = new SchemeFilterColumn(field);
                ((List<?>) values).forEach(v -> column.getComboItems().add(new ComboItem(v.toString())));
                init.getSchemeFilterColumns().add(column);
            });
        }
        fireList(p -> p.filterContainerInit(init));
        ((kd.bos.filter.FilterContainer) getControl("filtercontainerap")).getInitListeners().forEach(l -> l.filterContainerInit(init));
        log("fast filters " + init.getFastFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        if (common != null || scheme != null) {
            Map<String, Object> shown = new LinkedHashMap<>();
            init.getCommonFilterColumns().forEach(c -> shown.put(c.getFieldName(), c.getDefaultValues()));
            init.getSchemeFilterColumns().forEach(c -> shown.put(c.getFieldName(),
                    ((SchemeFilterColumn) c).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList())));
            log("filters " + com.alibaba.fastjson.JSON.toJSONString(shown));
        }
        refresh();
    }

    protected void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> event.accept((AbstractListPlugin) p));
    }

    /** Applies the list's filters again and shows the rows. */
    public void refresh() {
        List<QFilter> list = new ArrayList<>(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        searched.forEach(f -> list.add(f.copy()));
        if (((BillList) getControl("billlistap")).getFilter() != null) {
            list.add(((BillList) getControl("billlistap")).getFilter().copy());
        }
        SetFilterEvent e = new SetFilterEvent(null, list);
        fireList(p -> p.setFilter(e));
        filters = e.getQFilters();
        TreeListModel tree = new TreeListModel();
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).buildTreeListFilter(new BuildTreeListFilterEvent(tree));
            }
        });
        filters.addAll(tree.getTreeFilter());
        com.alibaba.fastjson.JSONObject treeList = meta.section("list").getJSONObject("tree");
        TreeNode node = treeModel.getRoot().getTreeNode(String.valueOf(treeModel.getCurrentNodeId()));
        if (treeList != null && node != treeModel.getRoot()) {
            filters.add(new QFilter(treeList.getString("field"), "in", nodeIds(node, new ArrayList<>())));
        }
        createColumns();
        rows = DataStore.get().load(getEntityId(), filters.toArray(new QFilter[0]));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        for (CreateListDataProviderListener l : ((BillList) getControl("billlistap")).getCreateListDataProviderListeners()) {
            l.createListDataProvider(args);
        }
        args.getListDataProvider().setRows(rows);
        rows = args.getListDataProvider().getData(0, rows.size());
        log("rows " + rows.stream().map(r -> show(r).toJSONString()).collect(Collectors.toList()));
    }

    /** The id of the node and of every node under it. */
    private static List<Long> nodeIds(TreeNode node, List<Long> ids) {
        ids.add(Long.valueOf(node.getId()));
        node.getChildren().forEach(child -> nodeIds(child, ids));
        return ids;
    }

    /** The columns of the metadata, as the plug-ins change them before the list creates them. */
    private void createColumns() {
        com.alibaba.fastjson.JSONArray keys = meta.section("list").getJSONArray("columns");
        if (keys == null) {
            return;
        }
        List<IListColumn> list = new ArrayList<>();
        for (String key : keys.toJavaList(String.class)) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(key);
            list.add(column);
        }
        fireList(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(list)));
        List<String> created = list.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        if (!created.equals(columns == null ? keys.toJavaList(String.class) : columns)) {
            log("columns " + created);
        }
        columns = created;
    }

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** The user clicks a node of the tree: it becomes current, the tree's listeners hear it, the rows are shown again. */
    public void clickNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        ((TreeView) getControl("treeview")).fireClick();
        refresh();
    }

    /** The organisations chosen in the filter panel on the main organisation field ("mainOrg" of the list). */
    public List<Long> getSelectedMainOrgIds() {
        String field = meta.section("list").getString("mainOrg");
        return searchValues.values().stream().flatMap(List::stream)
                .filter(c -> field != null && c.get("FieldName").get(0).toString().startsWith(field))
                .flatMap(c -> c.get("Value").stream()).map(kd.bos.host.Values::toLong).collect(Collectors.toList());
    }

    /** A row as shown: its columns (from the metadata, formatted by the plug-ins) or its header fields. */
    private com.alibaba.fastjson.JSONObject show(DynamicObject row) {
        com.alibaba.fastjson.JSONObject json = Json.plain(row);
        if (columns == null) {
            json.keySet().removeIf(k -> row.getDataEntityType().getProperty(k).isEntry());
            return json;
        }
        com.alibaba.fastjson.JSONObject shown = new com.alibaba.fastjson.JSONObject(true);
        shown.put("id", row.getPkValue());
        for (String key : columns) {
            PackageDataEvent e = new PackageDataEvent(new TextColumnDesc(key), row);
            fireList(p -> p.packageData(e));
            shown.put(key, e.getFormatValue() != null ? e.getFormatValue() : Json.plainValue(kd.bos.host.Paths.first(row, key, null)));
        }
        return shown;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    /** The user opens the filter of one column; it offers the referenced rows the plug-ins allow. */
    public List<Object> filterColumn(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(fieldName, new ArrayList<>());
        fireList(p -> p.filterColumnSetFilter(e));
        String head = fieldName.split("\\.")[0];
        DynamicProperty p = meta.type().getProperty(head);
        String ref = p.getRefEntity();
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(fieldName);
        fireList(l -> l.filterContainerBeforeF7Select(f7));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.addAll(f7.getQfilters());
        List<Object> offered = DataStore.get().load(ref, all.toArray(new QFilter[0])).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        log("column filter " + fieldName + " offers " + offered);
        return offered;
    }

    /** The user opens a bill of the list: a row by its id, or a new one when pk is null. */
    public FormView showBill(Object pk) {
        BillShowParameter bill = billParameter(meta.section("list").getString("billForm") != null
                ? meta.section("list").getString("billForm") : getEntityId());
        bill.setPkId(pk);
        bill.setParentPageId(getPageId());
        fireList(p -> p.beforeShowBill(new BeforeShowBillFormEvent(bill)));
        showForm(bill);
        return getChildren().get(getChildren().size() - 1);
    }

    /** The user searches with the filter panel (parts and conditions as SearchClickEvent says). */
    public void search(Map<String, List<Map<String, List<Object>>>> values) {
        fireList(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(new SearchClickEvent(values))));
        searchValues = values;
        searched = new ArrayList<>();
        values.forEach((part, conditions) -> conditions.forEach(c -> searched.add(condition(part, c))));
        refresh();
    }

    /** A fast-filter condition is "1 = 1" and a "like" on any of its fields; another compares its field with its value(s). */
    private static QFilter condition(String part, Map<String, List<Object>> c) {
        List<Object> value = c.get("Value");
        if ("fastfilter".equals(part)) {
            QFilter any = null;
            for (Object field : c.get("FieldName")) {
                QFilter like = new QFilter(field.toString(), "like", "%" + value.get(0) + "%");
                any = any == null ? like : any.or(like);
            }
            return new QFilter("1", "=", 1).and(any);
        }
        return new QFilter(c.get("FieldName").get(0).toString(), c.get("Compare").get(0).toString(),
                value.size() == 1 ? value.get(0) : value);
    }

    /** The user clicks the hyperlink of a field in a shown row: unless a plug-in cancels, its bill opens. */
    @Override
    public void hyperlink(String field, int row) {
        Object pk = rows.get(row).getPkValue();
        select(Collections.singletonList(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), field));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(pk);
        }
    }

    public void select(List<Object> ids) {
        selected = new ArrayList<>(ids);
        returnToParentData = ((BillList) getControl("billlistap")).getSelectedRows();
    }

    public List<Object> getSelected() {
        return selected;
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        return Operations.executeByIds(getEntityId(), operateKey, selected.toArray(), option);
    }

    @Override
    protected void afterOperation() {
        refresh();
    }

    @Override
    public void updateView() {
        refresh();
    }

    /** A list opened from a form returns its selected rows as it closes, as a picker's OK does. */
    @Override
    public void close() {
        if (parent != null && !returnToParentData.isEmpty()) {
            returnDataToParent(returnToParentData);
        }
        super.close();
    }

}
