/*
 * Adjusts the depreciation list's filters: the number field is dropped from the fast-filter bar,
 * and the filter built for the taxation system name column gets an extra enable = "1" condition.
 */
package kd.taxc.tpo.formplugin.depreciation;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
* 折旧列表
*/
public class TaxDepreciationListPlugin extends AbstractListPlugin {
	/**
	* 过滤容器初始化，移除编码快速过滤
	*/
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
		// Removes every fast-filter column on that field, not only the first match.
		fastFilterColumns.removeIf(column -> "number".equals(column.getFieldName()));
	}
	/**
	* 停用过滤
	*/
	@Override
	public void filterColumnSetFilter(SetFilterEvent evt) {
		super.filterColumnSetFilter(evt);
		String fieldName = evt.getFieldName();
		if("taxationsys.fbasedataid.name".equals(fieldName)){
			evt.addCustomQFilter(new QFilter("enable", "=", "1"));
		}
	}
	
}
