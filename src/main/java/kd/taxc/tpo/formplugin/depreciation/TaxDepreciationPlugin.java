/*
 * Form plugin for a depreciation record that links taxation systems to tax area groups. A new
 * record is prefilled with the taxation system and the first available area group whose group
 * number equals NUM_TAXAREA_CHINA. The taxarea picker is limited to area groups in the countries
 * of the chosen systems and is refused while none is chosen, and emptying the systems clears the
 * areas. Records flagged as system records get key fields locked, and save is cancelled unless
 * systems and areas pass the checks in beforeDoOperation.
 */
package kd.taxc.tpo.formplugin.depreciation;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;

/**
 * 折旧维护
 */
public class TaxDepreciationPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
	
	/**
	 * 税制编号：中国数据
	 */
	private static final String NUM_TAXAREA_CHINA = "001";
	
	/**
	 * 设置页面事件监听
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration, the country filtering and the no-system check in
		// beforeF7Select would not run for this field.
		BasedataEdit taxarea = this.getControl("taxarea");
		taxarea.addBeforeF7SelectListener(this);
	}

	/**
	 * 创建数据后，默认带出中国下的税收辖区
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Each lookup result is used only when it is non-null and carries data, so a failed lookup
		// just leaves that field empty.
		TaxResult<DynamicObject> taxationsysTaxResult = TaxAtionsysDataServiceHelper.querySingleTaxAtionsysByNum(NUM_TAXAREA_CHINA);
		TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();
		// 默认带出国家-中国税制
		if(taxationsysTaxResult != null && taxationsysTaxResult.getData() != null) {
			this.getModel().setValue("taxationsys", new Long[] {((DynamicObject) taxationsysTaxResult.getData()).getLong("id")});
		}
		// 中国下所有有效税收辖区数据
		if(taxareaTaxResult != null && !CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
			// The taxarea field stores area group ids, the same ids checked on save, so the first
			// matching area contributes its group id, not its own id.
			Optional<DynamicObject> taxarea = taxareaTaxResult.getData().stream().filter(item -> NUM_TAXAREA_CHINA.equals(item.getString("group.number"))).findFirst();
			if(taxarea.isPresent()) {
				this.getModel().setValue("taxarea", new Long[] {taxarea.get().getLong("group.id")});
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		String isSystem = (String)this.getModel().getValue("issystem");
		// Records with issystem "1" get name, taxation systems, areas and formula made read-only.
		if("1".equals(isSystem)){
			this.getView().setEnable(Boolean.FALSE, new String[]{"name","taxationsys","taxarea","depreciationformula"});
		}
	}
	
	/**
	 * 重写获取税收辖区F7选中监听
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		// 获取税制行数据，如果没有则不弹出
		DynamicObjectCollection taxationsys = (DynamicObjectCollection) this.getModel().getValue("taxationsys");
		// These country ids are gathered before the field name is checked, so they are built for
		// every F7 handled by this listener.
		List<Long> taxationsysCountryIds = taxationsys.stream()
				.map(item -> item.getDynamicObject("fbasedataid").getLong("countryid.id")).collect(Collectors.toList());
		if("taxarea".equals(name)) {
			if(taxationsys.size() > 0) {
				// 查询税收辖区
				TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();
				if(taxareaTaxResult == null || CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
					return ;
				}
				// Keeps available areas whose country is among the selected systems' countries;
				// e.g. systems in countries 10 and 20 let through areas of country 10 or 20, and
				// their group ids become an id-in filter.
				List<Long> areaGroupIds =  taxareaTaxResult.getData().stream().filter(area -> {
					return taxationsysCountryIds.contains(area.getLong("country.id"));
				}).map(area -> area.getLong("group.id")).collect(Collectors.toList());
				// If no area matches, no filter is set here.
				if(!CollectionUtils.isEmpty(areaGroupIds)) {
					QFilter idQfilter = new QFilter("id", "in", areaGroupIds);
					listShowParameter.getListFilterParameter().setFilter(idQfilter);
				}
			}else {
				// With no taxation system chosen, the picker is cancelled and a tip asks the user
				// to choose one first.
				beforeF7SelectEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "TaxDepreciationPlugin_0", "taxc-tpo", new Object[0]));
			}
		}
	}
	
	/**
	 * 字段更新事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if("taxationsys".equals(name)) {
			DynamicObjectCollection taxationsys = (DynamicObjectCollection) this.getModel().getValue("taxationsys");
			// 如果税制清空，则税收辖区清空
			if(taxationsys.size() == 0) {
				this.getModel().setValue("taxarea", null);
			}
		}
	}
	
	
	/**
	 * 保存前校验
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// All checks below apply only to save; each failure shows an error, cancels and returns,
		// so at most one message appears.
		String operateKey = ((AbstractOperate)source).getOperateKey();
		if("save".equals(operateKey)) {
			// 税制
			DynamicObjectCollection taxationsys = (DynamicObjectCollection) this.getModel().getValue("taxationsys");
			List<Long> taxationsysIds = taxationsys.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
			List<Long> taxationsysCountryIds = taxationsys.stream()
					.map(item -> item.getDynamicObject("fbasedataid").getLong("countryid.id")).collect(Collectors.toList());
			TaxResult<List<DynamicObject>> taxationsysTaxResult = TaxAtionsysDataServiceHelper.queryTaxAtionsysByIds(taxationsysIds);
			if(taxationsysTaxResult == null || CollectionUtils.isEmpty(taxationsysTaxResult.getData())) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在禁用的税收制度，无法保存。", "TaxDepreciationPlugin_1", "taxc-tpo", new Object[0]));
				args.setCancel(true);
				return ;
			}
			List<String> availables = taxationsysTaxResult.getData().stream().map(item -> item.getString("enable")).collect(Collectors.toList());
			// Only counts are compared and the collected enable values are not inspected; e.g.
			// three ids with two rows returned cancels the save.
			if(taxationsysIds.size() != availables.size()) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在禁用的税收制度，无法保存。", "TaxDepreciationPlugin_1", "taxc-tpo", new Object[0]));
				args.setCancel(true);
				return ;
			}
			// 所有有效的税收辖区
			DynamicObjectCollection taxarea = (DynamicObjectCollection) this.getModel().getValue("taxarea");
			List<Long> taxareaIds = taxarea.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
			TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();
			if(taxareaTaxResult == null || CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在禁用的税收辖区，无法保存。", "TaxDepreciationPlugin_2", "taxc-tpo", new Object[0]));
				args.setCancel(true);
				return ;
			}
			List<Long> areaAvailableGroupIds = taxareaTaxResult.getData().stream().map(area -> area.getLong("group.id")).collect(Collectors.toList());
			// 填写了税收辖区但不在有效的税收辖区范围时，不允许保存
			if(taxarea.size() > 0 && !areaAvailableGroupIds.containsAll(taxareaIds)) {
				this.getView().showErrorNotification(ResManager.loadKDString("存在禁用的税收辖区，无法保存。", "TaxDepreciationPlugin_2", "taxc-tpo", new Object[0]));
				args.setCancel(true);
				return ;
			}
			// 税制与辖区匹配
			List<Long> areaGroupIds =  taxareaTaxResult.getData().stream().filter(area -> {
				return taxationsysCountryIds.contains(area.getLong("country.id"));
			}).map(area -> area.getLong("group.id")).collect(Collectors.toList());
			// When no available area lies in the selected systems' countries, this match check is
			// skipped; e.g. systems only in country 30 with no areas there let any available areas
			// save.
			if(!CollectionUtils.isEmpty(areaGroupIds) && !areaGroupIds.containsAll(taxareaIds)) {
				this.getView().showErrorNotification(ResManager.loadKDString("税收制度与税收辖区不匹配，无法保存。", "TaxDepreciationPlugin_3", "taxc-tpo", new Object[0]));
				args.setCancel(true);
				return ;
			}	
		}
	}
}
