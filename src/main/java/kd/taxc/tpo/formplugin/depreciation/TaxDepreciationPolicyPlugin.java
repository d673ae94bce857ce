/*
 * Form plugin for a tax depreciation policy with dated detail rows. On a new record it fills in a
 * depreciation type, a default tax system and the mainland tax area. While editing, it limits the
 * tax area picker to the chosen tax system's country and checks row dates as they change. On save
 * it checks the tax area, the rows and the class codes in a fixed order, and sets the enable flag.
 * afterDoOperation reads that flag back to tell the user when the record was stored disabled.
 */
package kd.taxc.tpo.formplugin.depreciation;

import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxarea.TaxcAreaDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bd.taxationsys.TaxAtionsysDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.business.depreciation.TaxDepreciationServiceHelper;

public class TaxDepreciationPolicyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Group number compared with each available tax area's "group.number" in afterCreateNewData to
	 * pick the default tax area.
	 */
	private static final String NUM_TAXAREA_CHINESEMAINLAND = "CHN";
	 /**
	  * Registers this plugin as the F7 listener of the taxarea field only, so beforeF7Select runs
	  * just for that picker.
	  */
	 @Override
	    public void registerListener(EventObject e) {
	        super.registerListener(e);
	        BasedataEdit taxarea = this.getControl("taxarea");
	        taxarea.addBeforeF7SelectListener(this);
	    }
	 
    /**
     * Fills defaults for a new record: the depreciation type, the tax system numbered "001" and
     * the first available area whose group number is "CHN". A default is skipped when its lookup
     * returns null or empty data.
     */
    public void afterCreateNewData(EventObject e) {
    	Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    	Object depreciationtype = customParams.get("depreciationtype");
        //增加默认字段数据1.折旧类型设置默认值 2.税制设置 3.税收辖区设置
    	if(null==depreciationtype) {
    		// No "depreciationtype" custom parameter was passed, so the record falls back to
    		// "ybzj", which beforeDoOperation labels as a tax asset class.
    		this.getModel().setValue("depreciationtype", "ybzj");
    	}else {
    		this.getModel().setValue("depreciationtype", depreciationtype);
    	}
        // 默认税制
    	TaxResult<DynamicObject> taxationsysTaxResult = TaxAtionsysDataServiceHelper.querySingleTaxAtionsysByNum("001");
        // 查询可用的税收辖区，取中国（大陆）辖区
        TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();

        if (taxationsysTaxResult != null && taxationsysTaxResult.getData() != null) {
			this.getModel().setValue("taxationsys", ((DynamicObject) taxationsysTaxResult.getData()).getLong("id"));
		}
        if (taxareaTaxResult != null && !CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
        	Optional<DynamicObject> taxarea = taxareaTaxResult.getData().stream()
                    .filter(area -> NUM_TAXAREA_CHINESEMAINLAND.equals(area.getString("group.number")))
                    .findFirst();
            if (taxarea.isPresent()) {
            	 // Stores the group id, not the area row id, because the save checks compare the
            	 // taxarea id against lists of "group.id" values.
            	 this.getModel().setValue("taxarea", taxarea.get().getLong("group.id"));
            }
        }
    }
    /**
     * Hides the depreciation class field. When issystem is "1", it also locks the name, tax
     * system, tax area, entry grid and the two advanced toolbar items.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 隐藏折旧类别字段
        this.getView().setVisible(Boolean.FALSE, "depreciationclass");
        
        String isSystem = (String)this.getModel().getValue("issystem");
        // 设置基本属性字段不可编辑
        if ("1".equals(isSystem)) {
			this.getView().setEnable(Boolean.FALSE, "name","taxationsys","taxarea","entryentity","advconbaritemap","advconbaritemap1");
		}
    }

    /**
     * Narrows the tax area picker to the area groups of the selected tax system's country. With no
     * tax system selected, it cancels the picker and shows a tip. If the country lookup returns
     * nothing, no filter is set and the list opens unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject taxationsys = (DynamicObject)this.getModel().getValue("taxationsys");
        if ("taxarea".equals(name)) {
        	if (taxationsys != null) {
        		 TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(taxationsys.getLong("countryid.id"));
                 if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                     List<Long> areaGroupIds = listTaxResult.getData().stream().map(area -> area.getLong("group.id")).collect(Collectors.toList());
                     if (!CollectionUtils.isEmpty(areaGroupIds)) {
                     	 QFilter idQfilter = new QFilter("id", "in", areaGroupIds);
                     	listShowParameter.getListFilterParameter().setFilter(idQfilter);
                 }
             }
        	}else {
        		beforeF7SelectEvent.setCancel(true);
        		this.getView().showTipNotification(ResManager.loadKDString("请先选择税收制度。", "TaxDepreciationPolicyPlugin_11","taxc-tpo",new Object[0]));
        	}
        }
    }
    
    /**
     * Only the first entry of the change set is read. It supplies the row index for the date
     * check.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        if("startdate".equals(name)||"enddate".equals(name)) {
        	int rowIndex = changeData.getRowIndex();
        	Date startdate = (Date)this.getModel().getValue("startdate", rowIndex);
        	Date enddate = (Date)this.getModel().getValue("enddate", rowIndex);
        	// The boolean result is not used here. The only effect is the error notification for
        	// the edited row.
        	checkDate(startdate, enddate);
        }
        if("taxationsys".equals(name)){
        	DynamicObject taxationsys = (DynamicObject)this.getModel().getValue("taxationsys");
            if(taxationsys==null) {
            	// Clearing the tax system also clears the tax area, so the area cannot stay tied
            	// to a country that is no longer chosen.
            	this.getModel().setValue("taxarea", null);
            }
        }
    }

    /**
     * @desc 校验日期有效期
     * @param skssqq
     * @param skssqz
     * @return boolean
     */
    private boolean checkDate(Date skssqq, Date skssqz) {
    	// Returns false when the start date is null, without any message. Otherwise the start must
    	// be day 1 of its month. A non-null end must be the last day of its month and not before
    	// the start. A null end passes. For example, an end on the 28th of a 29-day month fails,
    	// because the last day (29) differs from 28.
    	Boolean result = true;
		if(skssqq==null){
			result = false;
			return result;
		}
		int dayOfDate = DateUtils.getDayOfDate(skssqq);
		if(dayOfDate!=1){
			result = false;
			this.getView().showErrorNotification(ResManager.loadKDString( "有效期起必须是月初。", "TaxDepreciationPolicyPlugin_5","taxc-tpo",new Object[0] ));
			return result;
		}
		if(skssqz != null){
			int lastDayOfMonth = DateUtils.getDayOfDate(DateUtils.getLastDateOfMonth(skssqz));
			int endDay = DateUtils.getDayOfDate(skssqz);
			if(lastDayOfMonth!=endDay){
				result = false;
				this.getView().showErrorNotification(ResManager.loadKDString( "有效期止必须是月末。", "TaxDepreciationPolicyPlugin_6","taxc-tpo",new Object[0] ));
				return result;
			}
			if(skssqq.after(skssqz)){
				result = false;
				this.getView().showErrorNotification(ResManager.loadKDString( "有效期起不能大于有效期止。", "TaxDepreciationPolicyPlugin_7","taxc-tpo",new Object[0] ));
				return result;
			}
		}
    	return result;
    }
    
    /**
     * Runs only for Save, and stops at the first failed check, cancelling the save. The checks run
     * in this order: tax area enabled, tax system matches tax area, each row's dates, unique class
     * names per class code, non-overlapping periods per class code. The enable flag is set last.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    	// The type is read from the model field, which afterCreateNewData fills from the custom
    	// param (or "ybzj") and a loaded record carries.
    	Object depreciationtype = this.getModel().getValue("depreciationtype");
        // 保存校验
        if (args.getSource() instanceof Save) {
            DynamicObject taxationsys = (DynamicObject)this.getModel().getValue("taxationsys");
            DynamicObject taxarea = (DynamicObject)this.getModel().getValue("taxarea");
            TaxResult<List<DynamicObject>> taxareaTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaAvailable();
            // If no tax area is available at all, the save is refused with the same "disabled"
            // message used for a single disabled area.
            if (taxareaTaxResult == null || CollectionUtils.isEmpty(taxareaTaxResult.getData())) {
                this.getView().showErrorNotification(ResManager.loadKDString( "该税收辖区已禁用，无法保存。", "TaxDepreciationPolicyPlugin_4","taxc-tpo",new Object[0] ));
                args.setCancel(true);
                return;
            }
            List<Long> areaAvailableGroupIds = taxareaTaxResult.getData().stream().map(area -> area.getLong("group.id")).collect(Collectors.toList());
            if (taxarea != null && !areaAvailableGroupIds.contains(taxarea.getLong("id"))) {
                this.getView().showErrorNotification(ResManager.loadKDString( "该税收辖区已禁用，无法保存。", "TaxDepreciationPolicyPlugin_4","taxc-tpo",new Object[0] ));
                args.setCancel(true);
                return;
            }
            
            if(taxationsys!=null) {
            	 TaxResult<List<DynamicObject>> listTaxResult = TaxcAreaDataServiceHelper.loadTaxcAreaByCountryId(taxationsys.getLong("countryid.id"));
                 // If the country of the tax system yields no areas, the match check is skipped
                 // and saving continues.
                 if (listTaxResult != null && !CollectionUtils.isEmpty(listTaxResult.getData())) {
                     List<Long> areaGroupIds = listTaxResult.getData().stream().map(area -> area.getLong("group.id")).collect(Collectors.toList());
                     if (taxarea != null && !areaGroupIds.contains(taxarea.getLong("id"))) {
                         this.getView().showErrorNotification(ResManager.loadKDString( "税收制度与税收辖区不匹配，无法保存。", "TaxDepreciationPolicyPlugin_12","taxc-tpo",new Object[0] ));
                         args.setCancel(true);
                         return;
                     }
                 }
            }
        	
        	
        	DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
			
        	//根据明细子单据日期校验
        	for (DynamicObject dynamicObject : entryentity) {
        		// The row index is seq minus one, because seq counts rows from 1 while the model's
        		// row index starts at 0.
        		Date startdate = (Date)this.getModel().getValue("startdate", dynamicObject.getInt("seq")-1);
            	Date enddate = (Date)this.getModel().getValue("enddate", dynamicObject.getInt("seq")-1);
            	if(!checkDate(startdate, enddate)){
            		args.setCancel(true);
                    return;
            	}
			}
        	// Label inserted into the later error messages. It stays empty when the type is
        	// neither "ybzj" nor "jszj".
        	String type = "";
        	if(depreciationtype!=null) {
        		if("ybzj".equals(depreciationtype)) {
        			type = ResManager.loadKDString( "税务资产类别", "TaxDepreciationPolicyPlugin_0","taxc-tpo",new Object[0] );
        		}else if("jszj".equals(depreciationtype)) {
        			type = ResManager.loadKDString( "加速折旧类别", "TaxDepreciationPolicyPlugin_1","taxc-tpo",new Object[0] );
        		}
        	}
        	
        	// Rows are grouped by class code. For example, two rows both coded "A" but named
        	// differently form one group with two distinct names, which cancels the save.
        	if (entryentity.size() > 1) {
        		Map<String, List<DynamicObject>> entryentityGroupByClassNumber = entryentity.stream()
        				.collect(Collectors.groupingBy(row -> row.getString("classnumber")));
        		
        		for (Map.Entry<String, List<DynamicObject>> entry : entryentityGroupByClassNumber.entrySet()) {
        			if (entry.getValue().size() > 1) {
        				Map<String, List<DynamicObject>> entryentityGroupByClass = entry.getValue().stream().collect(Collectors.groupingBy(row -> row.getString("class")));
        				if (entryentityGroupByClass.size() > 1) {
        					this.getView().showErrorNotification(String.format(ResManager.loadKDString( "该%1$s编码下存在名称不同的%2$s，请核对信息。", "TaxDepreciationPolicyPlugin_2","taxc-tpo",new Object[0] ),type,type));
        						args.setCancel(true);
        						return;
        					}
        				}
        				// Runs for every code group. The list overload returns true for a group
        				// with fewer than two rows, so only shared codes are checked for overlap.
        				if (!checkDate(entry.getValue())) {
        					this.getView().showErrorNotification(String.format(ResManager.loadKDString( "该%s在有效期内已存在折旧政策，请核对信息。", "TaxDepreciationPolicyPlugin_3","taxc-tpo",new Object[0] ),type));
        							args.setCancel(true);
        							return;
        						}
        					}
        				}
        	// The enable flag is written only when both the tax system and the tax area are set.
        	// It becomes "0" when the service reports an existing policy for the same entity,
        	// number, tax system, tax area and type, and "1" otherwise.
        	if(taxationsys!=null && taxarea!=null) {
        		//相同税制、辖区已存在折旧政策时保存为禁用状态
        		String entity = this.getModel().getDataEntityType().getName();
        		String number = (String)this.getModel().getValue("number");
        		boolean isexist = TaxDepreciationServiceHelper.isExistDepreciation(entity,number,taxationsys.getLong("id"),taxarea.getLong("id"),depreciationtype);
        		if(isexist) {
        			this.getModel().setValue("enable", "0");
        		}else {
        			this.getModel().setValue("enable", "1");
        		}
        	}
        }
    }
    /**
     * After a successful save whose enable flag is "0", it sets the "isshowmessage" variable on
     * the operation option and shows a tip that the record was stored disabled.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    	 FormOperate operate = (FormOperate) evt.getSource();
         String key = evt.getOperateKey();
         if("save".equals(key) && evt.getOperationResult().isSuccess()) {
        	 String enable = (String)this.getModel().getValue("enable");
        	 if("0".equals(enable)) {
        		 operate.getOption().setVariableValue("isshowmessage", "fasle");
        		 this.getView().showTipNotification(ResManager.loadKDString( "数据保存成功，但相同税制和辖区已存在可用的加速折旧政策，暂存为禁用状态。", "TaxDepreciationPolicyPlugin_10","taxc-tpo",new Object[0] ));
        	 }
         }
    }
    /**
     * @desc 校验同组明细的有效期是否重叠
     * @param list
     * @return boolean
     */
    private boolean checkDate(List<DynamicObject> list) {
		// Compares every ordered pair of distinct rows, so each pair is checked twice. For
		// example, three rows give six calls. A false result from DateUtils.checkTimeRepeat for
		// any pair counts as a conflict and returns false.
		if (list.size() > 1) {
			for (int i = 0; i < list.size(); i++) {
				Date startdate = list.get(i).getDate("startdate");
				Date enddate = list.get(i).getDate("enddate");

				for (int j = 0; j < list.size(); j++) {
					if (i != j) {
						Date startdate2 = list.get(j).getDate("startdate");
						Date enddate2 = list.get(j).getDate("enddate");
						
						boolean flag = DateUtils.checkTimeRepeat(startdate, enddate, startdate2, enddate2);
						if(flag==false){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
}
