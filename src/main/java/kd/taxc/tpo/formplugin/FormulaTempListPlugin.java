/*
 * Shows the formula template list, limited to the template types allowed by the "taxtype" custom
 * parameter of the page. initialize registers filterContainerInit, which fills the type filter
 * from TemplateTypeConstant and sets the list's base filter to those same types. packageData turns
 * the stored type id into its display name. The add button and row hyperlinks both open
 * tpo_formula_temp_edit in a new tab. When that page closes with its form key as action id,
 * closedCallBack refreshes the list. Opening the page with "from" equal to "zlxz" hides the filter
 * and toolbar and skips the type filter.
 */
package kd.taxc.tpo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 * 用于维护不同报表类型的公式模板
 */
public class FormulaTempListPlugin extends AbstractListPlugin {
    private static final String ADD = "add";
    private static String PARAM_TAXTYPE = "taxtype";

    public void afterCreateNewData(EventObject e) {
        // The same "from" check is repeated in filterContainerInit, which then clears the common
        // filter columns instead of filtering the list.
        if ("zlxz".equals(getParam("from"))) {
            this.getView().setVisible(false, new String[]{"filtercontainerap", "toolbarap"});
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        showParameter.setCaption(ResManager.loadKDString("申报表公式列表", "FormulaTempListPlugin_0", "taxc-tpo"));
    }

    public void initialize() {
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        // The listener is registered in initialize so that it is in place before the filter
        // container raises its init event.
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
        // Only the add item is registered here, and itemClick reacts only to that key.
        addItemClickListeners(ADD);
    }

    /**
     * 过滤框初始化
     *
     */
    private void filterContainerInit(FilterContainerInitEvent args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        CommonFilterColumn typeColumn = null;
        List<String> typeList = new ArrayList<>();
        // The first common column whose field name starts with taxtype is used, so "taxtype" and
        // "taxtype.name" both match; a non-CommonFilterColumn with such a name is skipped.
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().startsWith(PARAM_TAXTYPE) && filterColumn instanceof CommonFilterColumn) {
                typeColumn = (CommonFilterColumn) filterColumn;
                break;
            }
        }
        String type = getParam(PARAM_TAXTYPE);
        List<ComboItem> combos = new ArrayList<>();
        // types is null when the parameter is missing or is not a key of the type map, and then
        // every entry of getMap is offered instead.
        String[] types = TemplateTypeConstant.getTypeMap().get(type);
        if (null != types) {
            for (String tt : types) {
                ComboItem item = new ComboItem();
                item.setValue(tt);
                // A type code with no entry in getMap uses the code itself as its caption.
                item.setCaption(new LocaleString(TemplateTypeConstant.getMap().getOrDefault(tt, tt)));
                combos.add(item);
                typeList.add(tt);
            }
        } else {
            for (Map.Entry<String, String> entry : TemplateTypeConstant.getMap().entrySet()) {
                ComboItem item = new ComboItem();
                item.setValue(entry.getKey());
                item.setCaption(new LocaleString(entry.getValue()));
                combos.add(item);
                // typeList holds the same codes as combos, in the same order, for the list filter
                // below.
                typeList.add(item.getValue());
            }
        }
        if (typeColumn != null) {
            // The first offered type becomes the default; with no types, no default is set, but
            // the column still becomes a required enum.
            if (!combos.isEmpty()) typeColumn.setDefaultValue(combos.get(0).getValue());
            typeColumn.setType("enum");
            typeColumn.setMustInput(true);
            typeColumn.setComboItems(combos);
        }
        for (FilterColumn column : schemeColumnList) {
            String fieldName = column.getFieldName();
            // Unlike the common column, the scheme column must be named exactly taxtype.
            if (!PARAM_TAXTYPE.equals(fieldName)) {
                continue;
            }
            SchemeFilterColumn schemeColumn = (SchemeFilterColumn) column;
            schemeColumn.setComboItems(combos);
            if (!combos.isEmpty()) schemeColumn.setDefaultValue(combos.get(0).getValue());
            break;
        }
        if(!"zlxz".equals(getParam("from"))){
            BillList billlist = (BillList) this.getControl("billlistap");
            // Rows are limited to the offered types, e.g. types {A, B} give the filter taxtype in
            // (A, B), so rows of other types stay hidden even if the user changes the filter.
            QFilter qFilter = new QFilter(PARAM_TAXTYPE, "in", typeList);
            billlist.setFilter(qFilter);
        }else{
            filterColumnList.clear();
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The type is read through the reference id, and only the taxtype column gets the mapped
        // name; an unknown id shows as an empty string.
        String type = data.getString(PARAM_TAXTYPE + ".id");
        if (PARAM_TAXTYPE.equals(columnDesc.getKey())) {
            e.setFormatValue(TemplateTypeConstant.getMap().getOrDefault(type, ""));
        }
    }

    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Returns null when the parameter was not passed; a non-String value would fail the cast.
        return (String) customParams.get(param);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (ADD.equals(evt.getItemKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // The list's own custom parameters, including taxtype and from, are handed on to the
            // new bill.
            PageShowCommon.showBill(ShowType.MainNewTabPage, "tpo_formula_temp_edit", null, getView(), customParams, OperationStatus.ADDNEW, this);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action lets the edit page open in a new tab instead.
        args.setCancel(true);
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), "tpo_formula_temp_edit");
        if (object != null) {
            DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
            Map<String, Object> customParams = new HashMap<>();
            for (IDataEntityProperty property : properties) {
                // Every property of the loaded record is copied by name into the parameters of the
                // edit page.
                customParams.put(property.getName(), object.get(property.getName()));
            }
            PageShowCommon.showBill(ShowType.MainNewTabPage, "tpo_formula_temp_edit", rowInfo.getPrimaryKeyValue(), getView(), customParams, OperationStatus.EDIT, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only closes of the edit page trigger a refresh; other callbacks are ignored.
        if("tpo_formula_temp_edit".equals(closedCallBackEvent.getActionId())){
            BillList list = (BillList) this.getControl("billlistap");
            list.refreshData();
        }
    }
}
