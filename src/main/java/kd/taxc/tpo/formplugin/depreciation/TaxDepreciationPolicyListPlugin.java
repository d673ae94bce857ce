/*
 * List plugin for depreciation policies that can be scoped to one depreciation type passed in the
 * view's custom params. setFilter adds an equality condition on that type when present, and
 * beforeShowBill forwards the same value to any bill opened from the list, so list and opened form
 * share the type. It also hides the number fast filter and adds an enable = "1" condition to the
 * taxation system name column filter.
 */
package kd.taxc.tpo.formplugin.depreciation;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
* 折旧政策列表插件
*/
public class TaxDepreciationPolicyListPlugin extends AbstractListPlugin{
    private static final String DEPRECIATIONTYPE = "depreciationtype";
    /**
	* 列表页加载前对页面信息进行配置
	*/
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (null == e) {
            return;
        }
        // 按传入的折旧类型过滤
        Map<String, Object> listCustomParams = this.getView().getFormShowParameter().getCustomParams();
        // Without the param no type condition is added and the list is not narrowed by type.
        if(listCustomParams.get(DEPRECIATIONTYPE)!=null){
            List<QFilter> qFilterList = e.getQFilters();
            qFilterList.add(new QFilter(DEPRECIATIONTYPE, "=", listCustomParams.get(DEPRECIATIONTYPE)));
        }
    }
    /**
	* 移除编码快速过滤
	*/
    @Override
	public void filterContainerInit(FilterContainerInitArgs args) {
    	List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
    	fastFilterColumns.removeIf(column -> "number".equals(column.getFieldName()));
	}
    /**
	* 停用过滤
	*/
	@Override
	public void filterColumnSetFilter(SetFilterEvent evt) {
		super.filterColumnSetFilter(evt);
		String fieldName = evt.getFieldName();
		if("taxationsys.name".equals(fieldName)){
			evt.addCustomQFilter(new QFilter("enable", "=", "1"));
		}
	}
	/**
	* 打开单据时传递折旧类型
	*/
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The custom param is set before the parent handler runs; when the list has no type, null
        // is forwarded.
        e.getParameter().setCustomParam(DEPRECIATIONTYPE,(String)this.getView().getFormShowParameter().getCustomParams().get(DEPRECIATIONTYPE));
        super.beforeShowBill(e);
    }
    
	
	
	
}
