/*
 * Configures a formula-template list page from the form's custom parameters. The "taxtype"
 * parameter picks a group of template types from TemplateTypeConstant, or all mapped types if the
 * group is unknown. Those types become the options of the tax-type filter, and the first one is
 * its default. Unless "from" is "zlxz", the bill list is also limited to those types. When "from"
 * is "zlxz", the filter container and toolbar are hidden and the common filter columns are
 * cleared. In every list row the tax-type column shows the mapped caption in place of the stored
 * id, and the "add" button opens the formula editor in a new main tab.
 */
package kd.taxc.tpo.formplugin.model2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;

public class FormulaTempListPlugin extends AbstractListPlugin {
	
	
	/**
	 * One key with three uses: the custom parameter name, the prefix or exact name of the filter
	 * field, and the key of the list column that packageData formats.
	 */
	private static String PARAM_TAXTYPE = "taxtype";

	@Override
    public void afterCreateNewData(EventObject e) {
        // Runs when the "from" parameter is "zlxz". filterContainerInit clears the common filter
        // columns in the same case, so the list is shown without filter or toolbar.
        if ("zlxz".equals(getParam("from"))) {
            getView().setVisible(false,"filtercontainerap", "toolbarap");
        }
    }
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs args){
		
	}
	
    public void initialize() {
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        // The filter columns can only be changed while the container initialises, so the work
        // happens in this listener rather than after the form opens.
        filterContainer.addFilterContainerInitListener(event -> {
            filterContainerInit(event);
        });
    }
    
    
   
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("add");
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        if ("add".equals(key)) {
        	FormShowParameter showParameter = new FormShowParameter();
            // Opens the edit form in a new main tab and makes this page its parent.
            showParameter.setFormId("tpo_formula_edit");
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }
    
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
    
    private void filterContainerInit(FilterContainerInitEvent args) {
		List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
		List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
		CommonFilterColumn typeColumn = null;
		List<String> typeList = new ArrayList<>();
		// Takes the first common column whose field name starts with "taxtype", so a name such as
		// "taxtype.id" also matches. If none matches, typeColumn stays null and only the scheme
		// columns get the options.
		for (FilterColumn filterColumn : filterColumnList) {
			if (filterColumn.getFieldName().startsWith(PARAM_TAXTYPE) && filterColumn instanceof CommonFilterColumn) {
				typeColumn = (CommonFilterColumn) filterColumn;
				break;
			}
		}
		String type = getParam(PARAM_TAXTYPE);
		List<ComboItem> combos = new ArrayList<>();
		// This is null when the parameter is missing or names no known group. The else branch then
		// lists every type in the caption map.
		String[] types = TemplateTypeConstant.getTypeMap().get(type);
		
		if(null != types) {
			for (String typeCode : types) {
				ComboItem item = new ComboItem();
				item.setValue(typeCode);
				// A code with no caption falls back to showing the code itself.
				item.setCaption(new LocaleString(TemplateTypeConstant.getMap().getOrDefault(typeCode, typeCode)));
				combos.add(item);
				typeList.add(typeCode);
			}
		}else {
			for (Map.Entry<String, String> entry : TemplateTypeConstant.getMap().entrySet()) {
				ComboItem item = new ComboItem();
				item.setValue(entry.getKey());
				item.setCaption(new LocaleString(entry.getValue()));
				combos.add(item);
				typeList.add(item.getValue());
			}
		}
		if (typeColumn != null) {
			if (!combos.isEmpty()) {
				// The first option becomes the default. With no options, the column gets an empty
				// required enum and keeps its old default.
				typeColumn.setDefaultValue(combos.get(0).getValue());
			}
			typeColumn.setType("enum");
			typeColumn.setMustInput(true);
			typeColumn.setComboItems(combos);
			typeColumn.setComboItems(combos);
		}
		// Unlike the prefix test above, a scheme column has to be named exactly "taxtype". Only
		// the first one found is changed.
		for (FilterColumn column : schemeColumnList) {
			if (!PARAM_TAXTYPE.equals(column.getFieldName())) {
				continue;
			}
			SchemeFilterColumn schemeColumn = (SchemeFilterColumn) column;
			schemeColumn.setComboItems(combos);
			if (!combos.isEmpty()) {
				schemeColumn.setDefaultValue(combos.get(0).getValue());
			}
			break;
		}
		if (!"zlxz".equals(getParam("from"))) {
			BillList billlist = (BillList) getControl("billlistap");
			// Limits the rows to the same codes that the filter offers, so the list and the filter
			// options always match.
			QFilter qFilter = new QFilter(PARAM_TAXTYPE, "in", typeList);
			billlist.setFilter(qFilter);
		}else {
			filterColumnList.clear();//不显示
		}
	}
    
    @Override
    public void packageData(PackageDataEvent e) {
    	DynamicObject data = e.getRowData();
    	AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
    	// The stored tax type is read as its id string. If the map has no caption for it, the
    	// taxtype column shows an empty string.
    	String type = data.getString(PARAM_TAXTYPE + ".id");
    	if (PARAM_TAXTYPE.equals(columnDesc.getKey())) {
    		e.setFormatValue(TemplateTypeConstant.getMap().getOrDefault(type, ""));
    	}
    }
    /**
     * Returns null for a missing parameter. A value that is not a String fails on the cast.
     */
    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return (String) customParams.get(param);
    }
}
