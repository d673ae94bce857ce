/*
 * Drives a list of tax templates whose rows and "type" filter column are narrowed to the template
 * types that TemplateTypeConstant maps to the "taxtype" custom parameter; when there is no
 * mapping, every key of TemplateTypeConstant.getMap() is used. The filter container, the list
 * query and the F7 pickers all rebuild that type list from the same parameter. Two toolbar buttons
 * act on exactly one selected row. One asks for confirmation and then marks the template general,
 * clearing the flag on overlapping general templates of the same type in a new transaction. The
 * other opens a modal condition editor whose returned values are written back to the row that is
 * still selected when it closes.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class TemplateListPlugin extends AbstractListPlugin {

    private static final String DELETE_KEY = "delete";
    private static final String FILTERCONFIG = "filterconfig";
    private static final String GENERALBTN = "generalbtn";
    private static final String GENERAL = "general";
    private static String FIELD_TYPE = "type";
    private static String PARAM_TAXTYPE = "taxtype";
    private static final String TPO_FORMULA_EDIT_OLD = "tpo_formula_temp_edit";
    private static final String TPO_FORMULA_EDIT = "tpo_formula_edit";
    private static final String TEMPLATEID = "templateid";
    private static final String KEY_CONDITIONJSON = "conditionjson";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    /**
     * Tax types for which the condition-configuration button stays visible; "tcwat" and "qysds"
     * appear here but not in the general-button list below.
     */
    private static final List<String> VISIBLE_CONFIG_TAX = Arrays.asList("zzs", "tcwat", "ccxws", "tvpt", "qysds", "cwbs", "lat", "qtsf_ty");
    private static final List<String> VISIBLE_GENARAL_TAX = Arrays.asList("zzs", "ccxws", "tvpt", "lat", "cwbs", "qtsf_ty" );
    /**
     * Maps the list's entity name to the formula entity purged in afterDoOperation; a list of any
     * other entity finds no entry here.
     */
    private static Map<String, String> FORMULA_MAP = new HashMap<String, String>(4) {{
        put("tpo_template_old", TPO_FORMULA_EDIT_OLD);
        put("bdtaxr_template_main", TPO_FORMULA_EDIT);
    }};

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String type = getParam(PARAM_TAXTYPE);
        // Only this method falls back to "zzs" for a missing taxtype; the filter methods pass the
        // raw parameter value to TemplateTypeConstant.
        type = type == null ? "zzs" : type;
        if (VISIBLE_CONFIG_TAX.contains(type)) {
            getView().setVisible(Boolean.TRUE, FILTERCONFIG);
        } else {
            getView().setVisible(Boolean.FALSE, FILTERCONFIG);
        }

        if(VISIBLE_GENARAL_TAX.contains(type)){
            getView().setVisible(Boolean.TRUE,GENERALBTN);
        }else{
            getView().setVisible(Boolean.FALSE,GENERALBTN);
        }

        // When opened with from=zlxz, the filter container and toolbar are hidden;
        // filterContainerInit also clears the common filter columns in that case instead of
        // filtering the list.
        if ("zlxz".equals(getParam("from"))) {
            getView().setVisible(false, "filtercontainerap", "toolbarap");
        }
    }

    @Override
    public void initialize() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Routes the container's init event to the private filterContainerInit overload below,
        // which does the real setup; the public override further down only calls super.
        filterContainer.addFilterContainerInitListener(event ->
                filterContainerInit(event)
        );
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 处理类型字段过滤
        if (args.getFieldName().startsWith("type.")) {
            // 按税种参数限制可选的模板类型
            String[] taxtypes = TemplateTypeConstant.getTypeMap().get(getParam(PARAM_TAXTYPE));
            // With no mapping for the tax type, no extra restriction is added and every template
            // type can be picked.
            if (taxtypes != null) {
                args.getQfilters().add(new QFilter("id", "in", taxtypes));
            }
        }
    }

    /**
     * Builds one combo item per allowed type id, captioned from TemplateTypeConstant.getMap() and
     * falling back to the id itself, e.g. mapped ids ["a","b"] give two items with "a" as the
     * default. It then applies them to the common and scheme "type" columns and filters the list
     * rows to the same ids.
     */
    private void filterContainerInit(FilterContainerInitEvent args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        CommonFilterColumn typeColumn = null;
        List<String> typeList = new ArrayList<>(12);
        for (FilterColumn filterColumn : filterColumnList) {
            // startsWith means a column such as "type.name" also qualifies; only the first
            // CommonFilterColumn that matches is configured.
            if (filterColumn.getFieldName().startsWith(FIELD_TYPE) && filterColumn instanceof CommonFilterColumn) {
                typeColumn = (CommonFilterColumn) filterColumn;
                break;
            }
        }

        String type = getParam(PARAM_TAXTYPE);
        List<ComboItem> combos = new ArrayList<>(12);
        String[] types = TemplateTypeConstant.getTypeMap().get(type);
        if (null != types) {
            for (String typeId : types) {
                ComboItem item = new ComboItem();
                item.setValue(typeId);
                item.setCaption(new LocaleString(TemplateTypeConstant.getMap().getOrDefault(typeId, typeId)));
                combos.add(item);
                typeList.add(typeId);
            }
        } else {
            Set<Map.Entry<String, String>> entrySet = TemplateTypeConstant.getMap().entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                ComboItem item = new ComboItem();
                item.setValue(entry.getKey());
                item.setCaption(new LocaleString(entry.getValue()));
                combos.add(item);
                typeList.add(item.getValue());
            }
        }
        // The column becomes a mandatory enum, so the user can only choose among the allowed types
        // and must pick one.
        if (typeColumn != null) {
            if (!combos.isEmpty()) {
                typeColumn.setDefaultValue(combos.get(0).getValue());
            }
            typeColumn.setType("enum");
            typeColumn.setMustInput(true);
            typeColumn.setComboItems(combos);
            typeColumn.setComboItems(combos);
        }
        // 方案过滤器设置
        for (FilterColumn column : schemeColumnList) {
            // Every scheme column not named exactly "type" re-applies the common column's settings
            // and moves on; the first column named "type" receives the combos and default, and the
            // loop stops there.
            if (!FIELD_TYPE.equals(column.getFieldName())) {
                if (typeColumn != null) {
                    typeColumn.setType("enum");
                    typeColumn.setMustInput(true);
                    typeColumn.setComboItems(combos);
                    typeColumn.setComboItems(combos);
                }
                continue;
            }
            SchemeFilterColumn schemeColumn = (SchemeFilterColumn) column;
            schemeColumn.setComboItems(combos);
            if (!combos.isEmpty()) {
                schemeColumn.setDefaultValue(combos.get(0).getValue());
            }
            break;
        }
        // 只查询按参数类型的模板数据
        if (!"zlxz".equals(getParam("from"))) {
            BillList billlist = (BillList) this.getControl("billlistap");
            QFilter qFilter = new QFilter("type", "in", typeList);
            billlist.setFilter(qFilter);
        } else {
            // Cleared columns leave the filter panel empty for the zlxz entry point, and no type
            // filter is set on the list here.
            filterColumnList.clear();
        }
    }

    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Returns null when the parameter is absent; a value of any other type than String makes
        // the cast throw ClassCastException.
        return (String) customParams.get(param);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (DELETE_KEY.equals(itemKey)) {
            // 删除模板需要同步删除对应的公式
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // Only keys that were actually deleted are used, so formulas of templates whose
            // deletion failed are kept.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (EmptyCheckUtils.isNotEmpty(successPkIds)) {
                // 删除公式
                BillList billList = (BillList) this.getControl("billlistap");
                String name = billList.getEntityType().getName();
                // The formula entity is chosen by the list's entity name, and ids are turned into
                // strings to compare against templateid.
                DeleteServiceHelper.delete(FORMULA_MAP.get(name),
                        new QFilter[]{new QFilter(TEMPLATEID, "in",
                                successPkIds.stream().map(s -> s.toString()).collect(Collectors.toList()))});
            }
        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }
    /**
     * Re-derives the same type list as filterContainerInit and adds it to each list query, so
     * every reload of the list stays restricted to the allowed types.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 只查询按参数类型的模板数据
        List<String> typeList = new ArrayList<>(12);
        String type = getParam(PARAM_TAXTYPE);
        String[] types = TemplateTypeConstant.getTypeMap().get(type);
        if (null != types) {
            for (String typeId : types) {
                typeList.add(typeId);
            }
        } else {
            Set<Map.Entry<String, String>> entrySet = TemplateTypeConstant.getMap().entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // The ComboItem only carries the key, so typeList ends up holding every key of
                // getMap().
                ComboItem item = new ComboItem();
                item.setValue(entry.getKey());
                item.setCaption(new LocaleString(entry.getValue()));
                typeList.add(item.getValue());
            }
        }
        QFilter qFilter = new QFilter("type", "in", typeList);
        e.getQFilters().add(qFilter);
    }


    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        String itemKey = evt.getItemKey();
        List<String> keys = Arrays.asList(GENERALBTN,FILTERCONFIG);
        // Both buttons need exactly one selected row; other item keys skip this check and the
        // branches below.
        if(keys.contains(itemKey)){
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TemplateListPlugin_3", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "TemplateListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
        }
        if (StringUtils.equals(itemKey, GENERALBTN)) {
            confirmGeneral(selectedRows.get(0).getPrimaryKeyValue());
        } else if (StringUtils.equals(itemKey, FILTERCONFIG)) {
            Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, billlist.getBillFormId());
            if(EmptyCheckUtils.isEmpty(object)){
                this.getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面", "TemplateListPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // A general template cannot hold applicability conditions, so the editor is refused
            // until the flag is switched off.
            boolean general = object.getBoolean(GENERAL);
            if(general){
                this.getView().showTipNotification(ResManager.loadKDString("通用模板不可以配置适用性，请先切换通用标识", "TemplateListPlugin_4", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // The stored conditionjson seeds the editor, and the "setting" action id is what
            // closedCallBack matches on.
            openSettingPage(object,KEY_CONDITIONJSON, "setting");
        }

    }
    private void  confirmGeneral(Object pkValue){
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("confirmgeneral", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TemplateListPlugin_7", "taxc-tctb-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TemplateListPlugin_8", "taxc-tctb-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("确认要切换为通用吗？", "TemplateListPlugin_6", "taxc-tctb-formplugin", new Object[0]);
        // The primary key travels as the message box's custom value and is parsed back with
        // Long.valueOf in confirmCallBack, so it must be numeric text.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBack, btnNameMaps, String.valueOf(pkValue));
    }


    /**
     * Returns the other templates of the same type whose date range overlaps startDate..endDate;
     * the three filters are combined with AND. For a range from day 10 to day 20, a template from
     * day 15 matches, one from day 5 to day 12 matches, one from day 5 to day 8 does not, and one
     * from day 25 does not.
     */
    public static DynamicObject[] getCoverTemplateObjects(Long pkValue, String templateType, Date startDate, Date endDate, String billFormId) {
        // 查询同类型且日期范围重叠的其他模板
        QFilter typeFilter = new QFilter("type", "=", templateType);
        QFilter otherFilter = new QFilter("id", "!=", pkValue);
        DynamicObject[] templates;
        // With an end date, a template overlaps if it starts inside the range, or starts before it
        // and ends on or after its start or never ends.
        if (endDate != null) {
            // The upper bound uses DateUtils.getDayLast(endDate) rather than endDate itself.
            QFilter startInRange = new QFilter("startdate", ">=", startDate).and("startdate", "<=", DateUtils.getDayLast(endDate));
            QFilter endFromStart = new QFilter("enddate", ">=", startDate);
            QFilter startsBefore = new QFilter("startdate", "<=", startDate);
            QFilter qFilter = startInRange.or(startsBefore.and(endFromStart.or(QFilter.isNull("enddate"))));
            templates = BusinessDataServiceHelper.load(billFormId, "id,number,general,startdate,enddate",
                    new QFilter[]{qFilter, otherFilter, typeFilter});
        } else {
            // 没有结束日期时，查找结束日期为空或不早于开始日期的模板
            QFilter qFilter = QFilter.isNull("enddate").or("enddate", ">=", startDate);
            templates = BusinessDataServiceHelper.load(billFormId, "id,number,general,startdate,enddate",
                    new QFilter[]{qFilter, otherFilter, typeFilter});
        }
        return templates;
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only the Yes result of this callback id acts; any other button closes the prompt and
        // changes nothing.
        if("confirmgeneral".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            String customValue = event.getCustomVaule();
            Long pkValue = Long.valueOf(customValue);
            BillList billlist = (BillList) this.getControl("billlistap");
            // A template deleted since the prompt was shown makes loadSingle return nothing here,
            // and nothing is switched.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, billlist.getBillFormId());
            if (object == null) {
                return;
            }
            String type = object.getString("type.id");
            Date startdate = object.getDate("startdate");
            Date enddate = object.getDate("enddate");
            DynamicObject[] templateObjects = getCoverTemplateObjects(pkValue,type, startdate, enddate, billlist.getBillFormId());
            // Only overlapping templates already flagged general are switched off; overlapping
            // non-general ones are left as they are.
            List<DynamicObject> generalList = Arrays.stream(templateObjects).filter(a -> !String.valueOf(pkValue).equals(a.getString("id"))
                    && a.getBoolean(GENERAL)).collect(Collectors.toList());
            // 在新事务中切换通用标识
            TXHandle txHandle = TX.requiresNew();
            try{
                if(generalList.size()>0){
                    for (DynamicObject dynamicObject : generalList) {
                        dynamicObject.set(GENERAL,Boolean.FALSE);
                    }
                    SaveServiceHelper.update(generalList.toArray(new DynamicObject[generalList.size()]));
                }
                object.set(GENERAL,Boolean.TRUE);
                // Applicability conditions are wiped because a general template may not carry
                // them; itemClick enforces the same rule.
                object.set(KEY_CONDITIONJSON,null);
                object.set(KEY_FILTERCONDITION,null);
                SaveServiceHelper.update(object);
                this.getView().showSuccessNotification(ResManager.loadKDString("标识通用成功", "TemplateListPlugin_9", "taxc-tctb-formplugin", new Object[0]));
            }catch (Throwable ex){
                // Any Throwable marks the transaction for rollback and is rethrown wrapped, and
                // close in finally ends the transaction on both paths.
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }finally {
                txHandle.close();
            }
            // The list is refreshed only after the transaction has closed.
            billlist.refresh();
        }

    }
    /**
     * Opens the condition editor modally with the stored condition JSON; when it closes,
     * closedCallBack receives actionId as its action id.
     */
    private void openSettingPage(DynamicObject selectedRow,String conditionjson,String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_tcvat_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCustomParam("entityNumber", "tctb_tax_main_form");
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCaption(ResManager.loadKDString("条件配置",
                "TemplateListPlugin_10", "taxc-tctb-formplugin", new Object[0]));
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if("setting".equals(evt.getActionId())){
            Map<String, Object> filterData = (Map) evt.getReturnData();
            // A null return means the editor closed without confirming, so nothing is saved.
            if(filterData == null){
                return;
            }
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // Reloads the first currently selected row, with only id and the two condition fields,
            // which assumes the selection has not changed while the editor was open.
            DynamicObject selectRecord = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(),
                    "id,"+KEY_FILTERCONDITION+","+KEY_CONDITIONJSON, new QFilter[]{new QFilter("id", "=",
                            listSelectedRows.get(0).getPrimaryKeyValue())});
            if(EmptyCheckUtils.isEmpty(selectRecord)){
                this.getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面", "TemplateListPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                return;
            }
            // An empty returned map clears both fields; otherwise filtervalue goes to
            // conditionjson and filterdescription to filtercondition.
            selectRecord.set(KEY_CONDITIONJSON,EmptyCheckUtils.isEmpty(filterData) ? null : filterData.get(KEY_FILTER_VALUE));
            selectRecord.set(KEY_FILTERCONDITION,EmptyCheckUtils.isEmpty(filterData) ? null: filterData.get(KEY_FILTERDESCRIPTION));
            SaveServiceHelper.update(selectRecord);
            billList.refresh();
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default link handling so that the bill opens through PageShowCommon in a new
        // main tab instead.
        args.setCancel(true);
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        String name = list.getEntityType().getName();
        // The row is reloaded first; if it has been deleted, the click does nothing.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), name);
        if ((object != null)) {
            // The list's custom parameters are passed on, so the opened bill receives the same
            // taxtype and from values.
            PageShowCommon.showBill(ShowType.MainNewTabPage, name, rowInfo.getPrimaryKeyValue(), this.getView(), this.getView().getFormShowParameter().getCustomParams(), BillOperationStatus.EDIT);
        }
    }
}
