// Stand-in of the host platform: a shown form. Opening one creates its model and the plug-ins its
// metadata registers, and calls their events in the platform's order; user actions (set a value,
// pick in a reference picker, invoke an operation, close) fire the plug-ins' events. The view
// records what it shows (messages, forms opened, values, visible and enable states) in a log.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.DataStore;
import kd.bos.host.Json;
import kd.bos.host.Metadata;
import kd.bos.host.Operations;
import kd.bos.host.Plugins;
import kd.bos.host.Values;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

public class FormView implements IFormView {
    /** Control types that a metadata file may name, by their short name. */
    protected static final Map<String, Class<? extends Control>> CONTROL_TYPES = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    static {
        CONTROL_TYPES.put("Control", Control.class);
        CONTROL_TYPES.put("BasedataEdit", BasedataEdit.class);
        CONTROL_TYPES.put("EntryGrid", EntryGrid.class);
        CONTROL_TYPES.put("BillList", kd.bos.list.BillList.class);
        CONTROL_TYPES.put("FilterGrid", kd.bos.form.control.FilterGrid.class);
        CONTROL_TYPES.put("Spread", kd.bos.form.spread.Spread.class);
        CONTROL_TYPES.put("MulBasedataEdit", kd.bos.form.field.MulBasedataEdit.class);
        CONTROL_TYPES.put("TreeView", kd.bos.form.control.TreeView.class);
        CONTROL_TYPES.put("Button", kd.bos.form.control.Button.class);
        CONTROL_TYPES.put("CodeEdit", kd.bos.form.control.CodeEdit.class);
        CONTROL_TYPES.put("CardEntry", kd.bos.form.cardentry.CardEntry.class);
        CONTROL_TYPES.put("Label", kd.bos.form.control.Label.class);
        CONTROL_TYPES.put("FilterContainer", kd.bos.filter.FilterContainer.class);
        CONTROL_TYPES.put("ComboEdit", kd.bos.form.field.ComboEdit.class);
        CONTROL_TYPES.put("TextEdit", kd.bos.form.field.TextEdit.class);
    }

    protected final FormShowParameter parameter;
    protected final Metadata meta;
    protected final String pageId;
    protected final FormView parent;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private Object returnData;
    private ConfirmCallBackListener confirm;
    private String confirmValue;
    private boolean closed;

    protected FormView(FormShowParameter parameter, Metadata meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.pageId = "page" + (++pageCount);
        this.model = new AbstractFormDataModel(meta.type(), this);
        PAGES.put(pageId, this);
    }

    /** What a bill form is opened with: a base-data parameter when its metadata says "base": true. */
    public static BillShowParameter billParameter(String formId) {
        BillShowParameter p = Metadata.of(formId).section("form").getBooleanValue("base")
                ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
        p.setFormId(formId);
        return p;
    }

    /** Opens a form, a bill (with its record when the parameter names one) or a list. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter) {
            return ListView.openList((ListShowParameter) parameter, parent);
        }
        FormView view = new FormView(parameter, Metadata.of(parameter.getFormId()), parent);
        view.start();
        return view;
    }

    /** Everything the views showed since the last call, in order. */
    public static List<String> drainLog() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    public void log(String line) {
        shown.add(line);
        LOG.add("[" + parameter.getFormId() + "] " + line);
    }

    /** What this view showed, oldest first. */
    public List<String> getShown() {
        return shown;
    }

    protected String pluginSection() {
        return "form";
    }

    protected void start() {
        plugins.addAll(Plugins.createAll(meta.section(pluginSection())));
        plugins.forEach(p -> p.setView(this));
        fire(p -> p.initialize());
        fire(p -> p.registerListener(new EventObject(this)));
        String caption = parameter.getCaption();
        fire(p -> p.preOpenForm(new kd.bos.form.events.PreOpenFormEventArgs(parameter)));
        if (parameter.getCaption() != null && !parameter.getCaption().equals(caption)) {
            log("caption " + parameter.getCaption());
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter instanceof BillShowParameter && parameter.getStatus() == null) {
            parameter.setStatus(pk != null ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
        }
        if (pk != null && parameter.getStatus() == kd.bos.bill.OperationStatus.ADDNEW) {
            DynamicObject copy = DataStore.get().loadReference(getEntityId(), pk);
            copy.set("id", 0L);
            model.setDataEntity(copy);
            fire(p -> p.afterCopyData(new EventObject(model)));
        } else if (pk != null) {
            model.setDataEntity(DataStore.get().loadReference(getEntityId(), pk));
        } else {
            if (parameter instanceof BillShowParameter) {
                DataStore.fill(model.getDataEntity(), new com.alibaba.fastjson.JSONObject(((BillShowParameter) parameter).getData()));
            }
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        if (meta.section("form").getJSONObject("lists") != null) {
            meta.section("form").getJSONObject("lists").keySet().stream().filter(this::isVisible)
                    .forEach(k -> ((kd.bos.list.BillList) getControl(k)).refresh());
        }
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireBeforePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.beforePropertyChanged(e));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.raw().getString("entity") != null ? meta.raw().getString("entity") : meta.id();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String type = meta.controlType(k);
            if (type == null && Metadata.exists(parameter.getFormId())) {
                type = Metadata.of(parameter.getFormId()).controlType(k);
            }
            if (type == null) {
                DynamicObjectType owner = meta.type().findOwner(k);
                DynamicProperty p = owner == null ? null : owner.getProperty(k);
                type = p != null && p.isMulRef() ? "MulBasedataEdit" : p != null && p.isRef() ? "BasedataEdit" : p != null && p.isEntry() ? "EntryGrid"
                        : p != null && "text".equals(p.getKind()) ? "TextEdit" : p != null && "combo".equals(p.getKind()) ? "ComboEdit" : "Control";
            }
            Control control = Plugins.create(CONTROL_TYPES.get(type).getName());
            control.bind(k, this);
            return control;
        });
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    /** The services plug-ins registered, the page cache, and the client proxy: a call to a control's
     * client method goes to that control (a spread applies it), else it is only recorded. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (key, method, args) -> {
                Control c = getControl(key);
                if (c instanceof kd.bos.form.spread.Spread) {
                    ((kd.bos.form.spread.Spread) c).invoke(method, args);
                } else {
                    log("client " + key + " " + method + " " + com.alibaba.fastjson.JSON.toJSONString(args));
                }
            };
        }
        return (T) services.get(type);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** The message box is shown; the user answers it with answer(). */
    @Override
    public void showConfirm(String message, String detail, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            kd.bos.form.ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /** The same, with a value that the answer hands back to the listener. */
    @Override
    public void showConfirm(String message, String detail, kd.bos.form.MessageBoxOptions options, kd.bos.form.ConfirmTypes type,
            kd.bos.form.ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        // The platform shows a message box in the browser; this stub only logs the message,
        // ignores detail, options, type and button names, and keeps the listener until answer()
        // replies.
        confirm = listener;
        confirmValue = customValue;
        log("confirm: " + message);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        log("returns " + Json.plainDeep(data));
    }

    @Override
    public void setReturnData(Object data) {
        returnDataToParent(data);
    }

    /**
     * Empty in this stub, which has no browser to refresh, whereas the platform's updateView sends
     * the model's current values to the client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Likewise empty here; the platform refreshes the named control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /** The user clicks a control (a button, a text edit, ...): the plug-ins that listen to it hear it. */
    public void click(String key) {
        kd.bos.form.control.events.ClickEvent e = new kd.bos.form.control.events.ClickEvent(getControl(key));
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(getControl(key));
        fire(p -> {
            if (p.listensToClick(key)) {
                p.beforeClick(before);
            }
        });
        fire(p -> {
            if (p.listensToClick(key) && !before.isCancel()) {
                p.click(e);
            }
        });
    }

    /** The user clicks a node of a tree view. */
    public void treeNodeClick(String key, String nodeId) {
        ((kd.bos.form.control.TreeView) getControl(key)).click(nodeId);
    }

    /** The user clicks a toolbar item: before-item-click, item click; an item that the metadata
     * binds to an operation ("form": {"items": {key: operation}}) then invokes it. */
    public void itemClick(String key) {
        fire(p -> p.beforeItemClick(new BeforeItemClickEvent(getControl(key), key)));
        fire(p -> p.itemClick(new ItemClickEvent(getControl(key), key)));
        String operation = meta.section("form").getJSONObject("items") == null ? null
                : meta.section("form").getJSONObject("items").getString(key);
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** The user selects rows of an entry grid; the first becomes the entry's current row. */
    public void selectRows(String entryKey, int[] rows) {
        if (getControl(entryKey) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) getControl(entryKey)).select(rows);
            return;
        }
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    /** The user goes to a field's cell: for an entry field, its row becomes the entry's current row. */
    public void focus(String field, int row) {
        DynamicObjectType owner = meta.type().findOwner(field);
        if (owner != null && owner != meta.type()) {
            model.setEntryCurrentRowIndex(owner.getName(), row);
        }
    }

    /** The user enters the rows of a filter grid. */
    public void filter(String key, List<kd.bos.entity.filter.SimpleFilterRow> rows) {
        ((kd.bos.form.control.FilterGrid) getControl(key)).enter(rows);
        log("filter " + key + " " + rows);
    }

    /** The user clicks the hyperlink of an entry field in a row. */
    public void hyperlink(String field, int row) {
        if (getControl(field) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) getControl(field)).hyperlink(row);
            return;
        }
        String entry = meta.type().findOwner(field).getName();
        EntryGrid grid = getControl(entry);
        selectRows(entry, new int[]{row});
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperListeners())) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, field));
        }
    }

    public List<FormView> getChildren() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public Boolean isEnable(String key) {
        return enable.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(k -> visible.put(k, value));
        log("visible " + value + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(k -> enable.put(k, value));
        log("enable " + value + ": " + String.join(",", keys));
    }

    @Override
    public void showTipNotification(String message) {
        // Only logged here, whereas the platform shows the tip in the browser.
        log("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored here; the platform uses it for how long the tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration is ignored here, unlike the platform, where it sets how long the
        // notification stays on screen.
        showSuccessNotification(message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        // Only logged here; the platform shows the operation result to the user.
        log("operation result " + (result == null ? null : result.isSuccess() ? "succeeded" : "failed: " + result.getMessage()));
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        // The platform displays a message dialog; this stub only appends the text to the log.
        log("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        // The message type is ignored here, unlike the platform, where it sets the kind of dialog
        // shown.
        log("message: " + message + ": " + detail);
    }

    @Override
    public void showForm(FormShowParameter p) {
        // The platform opens the form in the browser; this stub logs the request and opens a child
        // view only when metadata for the target exists, so any other target is only recorded.
        String target = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject(true);
        p.getCustomParams().forEach((k, v) -> params.put(k, Json.plainValue(v)));
        log("opened " + p.getFormId() + (target.equals(p.getFormId()) ? "" : " of " + target) + " " + params);
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            log("pk " + ((BillShowParameter) p).getPkId() + (p.getStatus() == null ? "" : " " + p.getStatus()));
        }
        if (p.getCaption() != null) {
            log("caption " + p.getCaption());
        }
        if (Metadata.exists(target)) {
            children.add(open(p, this));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, null, listener, null, null);
    }

    /** The user answers the confirm box last shown (Yes or Cancel); its listener's plug-in hears it. */
    public void answer(String result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), MessageBoxResult.valueOf(result), confirmValue);
        fire(p -> {
            if (p == listener.getPlugin()) {
                p.confirmCallBack(e);
            }
        });
    }

    /** The user invokes an operation on the form's data. */
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Operations.typeOf(getEntityId(), operateKey);
        FormOperate source = "save".equals(type) ? new Save() : "deleteentry".equals(type) ? new DeleteEntry()
                : "donothing".equals(type) ? new kd.bos.entity.operate.Donothing(meta.operation(operateKey).getString("name")) : new FormOperate();
        if (this instanceof ListView) {
            source.setListSelectedData(((kd.bos.list.BillList) getControl("billlistap")).getSelectedRows());
        }
        source.setOperateKey(operateKey);
        source.setOption(option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log("operation " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = runOperation(operateKey, option);
        log("operation " + operateKey + (option.toString().equals("{}") ? "" : " " + option)
                + (result.isSuccess() ? " succeeded" : " failed: " + result.getMessage()));
        afterOperation();
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(source, operateKey, result)));
        return result;
    }

    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("deleteentry".equals(Operations.typeOf(getEntityId(), operateKey))) {
            String entry = meta.operation(operateKey).getString("entry");
            for (DynamicObject row : ((EntryGrid) getControl(entry)).getSelectedRows()) {
                int index = model.getEntryEntity(entry).indexOf(row);
                if (index >= 0) {
                    model.deleteEntryRow(entry, index);
                }
            }
            return new OperationResult();
        }
        if (meta.operation(operateKey) == null) {
            return new OperationResult();
        }
        return Operations.execute(getEntityId(), operateKey, new DynamicObject[]{model.getDataEntity()}, option);
    }

    protected void afterOperation() {
    }

    /** The user opens the picker of a reference field, then picks the given ids (or none). */
    public List<Object> f7(String field, int row, Object pick) {
        DynamicProperty p = meta.type().findOwner(field).getProperty(field);
        String ref = p.getRefEntity();
        ListShowParameter list = kd.bos.form.ShowFormHelper.createShowListForm(ref, p.isMulRef());
        Control control = getControl(field);
        focus(field, row);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, p, list, row);
        if (control instanceof BasedataEdit) {
            for (BeforeF7SelectListener l : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
                l.beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            log("picker " + field + " cancelled");
            return null;
        }
        List<Object> offered = DataStore.get().load(ref, list.getListFilterParameter().getQFilters().toArray(
                new kd.bos.orm.query.QFilter[0])).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        log("picker " + field + " offers " + offered);
        if (pick != null) {
            List<Object> picked = Values.asList(pick);
            if (!picked.stream().allMatch(id -> offered.stream().anyMatch(o -> Values.compare(o, id) == 0))) {
                log("picker " + field + " does not offer " + picked);
            } else {
                model.setValue(field, p.isMulRef() ? picked.toArray() : picked.get(0), row);
                kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
                picked.forEach(id -> rows.add(new kd.bos.entity.datamodel.ListSelectedRow(id, null, null)));
                if (control instanceof BasedataEdit) {
                    for (kd.bos.form.field.events.AfterF7SelectListener l : ((BasedataEdit) control).getAfterF7SelectListeners()) {
                        l.afterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(control, rows));
                    }
                }
            }
        }
        return offered;
    }

    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            log("close cancelled");
            return;
        }
        closed = true;
        log("closed");
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (p == callBack.getPlugin() || p.getClass().getName().equals(callBack.getPlugin())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    /** The client restyles a control: the view records it. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The platform changes the control's appearance in the browser; this stub only records the
        // change.
        log("restyled " + key + " " + metadata);
    }

    /** The user deletes an entry row; a plug-in may cancel it before. */
    public void deleteRow(String entryKey, int row) {
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(new int[]{row});
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            log("delete row " + entryKey + "[" + row + "] cancelled");
        } else {
            model.deleteEntryRow(entryKey, row);
        }
    }

    /** The browser opens a URL (a download): the view records it. */
    @Override
    public void openUrl(String url) {
        // The platform makes the browser open the URL; this stub only logs it.
        log("open url " + url);
    }

    /** The entity a list shown in the form lists ("form": {"lists": {control: entity}}). */
    public String listEntity(String key) {
        return meta.section("form").getJSONObject("lists").getString(key);
    }

    /** The form's data as plain values. */
    public String dataJson() {
        return Json.plain(model.getDataEntity()).toJSONString();
    }
}
