/*
 * Runs a filter-setting dialog for the entity named by the entityNumber custom parameter, limited
 * to the tax-authority number and name columns. After binding, initFilterCondition empties the
 * grid, loads the entity's filter columns, keeps those listed in FILTER_FIELDS and trims their
 * captions; a filter JSON passed under CustParamKey_FilterJson is then turned back into a
 * condition and shown for editing. OK calls getConfig, which serializes the condition to JSON and
 * builds a readable description, and returns both to the parent under KEY_FILTER_VALUE and
 * KEY_FILTERDESCRIPTION; cancel just closes.
 */
package kd.taxc.tpo.formplugin.tdzzs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class ClearUnitFilterOperPlugin extends AbstractFormPlugin {
    /**
     * Public so the opening form can pass the entity number under the same key.
     */
    public static final String BillFilter_entityNumber = "entityNumber";
    public static final String CustParamKey_FilterJson = "sdfasdfasdfasd";
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String Key_filtergridap = "filtergridap";

    /**
     * Only the values are consulted, by removeFilterColumns; a column survives when its fieldName
     * equals one of these paths.
     */
    private static final Map<String,String> FILTER_FIELDS = new HashMap<>();
    static {
        FILTER_FIELDS.put("taxauthority.number","taxauthority.number");
        FILTER_FIELDS.put("taxauthority.name","taxauthority.name");
    }


    @Override
    public void initialize() {
        addClickListeners(new String[]{KEY_BTNCANCEL, KEY_BTNOK});
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String entityNumber = (String)getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        // Without an entity number the grid stays unconfigured and no saved filter is loaded.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        // The columns are set up first, and any saved condition is then loaded onto that grid.
        initFilterCondition(entityNumber);
        String filterJson = (String)getView().getFormShowParameter().getCustomParam(CustParamKey_FilterJson);
        if (!StringUtils.isBlank(filterJson)) {
            setDataFilter(filterJson);
        }
    }

    private void setDataFilter(String dataFilter) {
        // The JSON is read as a plain map; DcJsonSerializer, told about the FilterCondition and
        // SimpleFilterRow types, then rebuilds the typed condition from it.
        Map<String, Object> filterConditionMap = (Map<String, Object>)SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dts = new ArrayList();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition)ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = (FilterGrid)this.getControl(Key_filtergridap);
        filterGrid.SetValue(filterCondition);
    }


    private void initFilterCondition(String entityNumber) {
        FilterGrid filterGrid =  (FilterGrid)this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Existing rows are dropped so each opening starts from an empty condition before any
        // saved one is restored.
        fc.getFilterRow().clear();
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<Map<String, Object>> filterColumns = removeFilterColumns(entityTypeUtil.getFilterColumns(entityType));
        //过滤单元调整字段显示文本
        renameFieldCaption(filterColumns);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        filterGrid.SetValue(fc);
        // Pushes the new columns and the empty condition to the client.
        this.getView().updateView(Key_filtergridap);
    }

    private List<Map<String, Object>> removeFilterColumns(List<Map<String, Object>> filterColumns) {

        List<Map<String, Object>> list = new ArrayList<>();
        // Example: columns with fieldName taxauthority.number, taxauthority.name and billno yield
        // just the first two, in their original order.
        for (Map<String, Object> filterColumn : filterColumns) {
            String fieldName = (String) filterColumn.get("fieldName");

            if (FILTER_FIELDS.containsValue(fieldName)){
                list.add(filterColumn);
            }

        }
        return list;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Button keys are compared case-insensitively.
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            this.returnDataToParent();
        } else if(KEY_BTNCANCEL.equalsIgnoreCase(key)){
            this.getView().close();
        }
    }

    private void returnDataToParent() {

        Map<String, Object> ret = this.getConfig();
        String err = (String)ret.get("err");
        // A non-blank err entry keeps the dialog open and shows the message instead of returning
        // data.
        if (!StringUtils.isBlank(err)) {
            this.getView().showMessage(ResManager.loadKDString("条件配置不完整","ClearUnitFilterOperPlugin_1","taxc-tpo"), err, MessageTypes.Default);
        } else {
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

    private Map<String, Object> getConfig() {
        FilterGrid filterGrid = (FilterGrid)this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // With no rows both values are empty strings, which the parent receives as an empty
        // filter.
        if(filterRows==null || filterRows.isEmpty()){
            Map<String, Object> data = new HashMap();
            data.put(KEY_FILTER_VALUE, "");
            data.put(KEY_FILTERDESCRIPTION, "");
            return data;
        }
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        renameFieldCaption(filterColumns);
        String modelType = "DynamicFormModel";
        // Serialization goes through a DomainModelBinder for DynamicFormModel with the inherit
        // flag written; the resulting map becomes the JSON string stored as the filter value.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        binder.setWriteInheritFlag(true);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);
        String entityNumber = (String)getView().getFormShowParameter().getCustomParam(BillFilter_entityNumber);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // FilterBuilder compiles the same condition against the entity type, with user and time
        // services supplied for conditions that need them; its filter text becomes the
        // description.
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        String desc = filterBuilder.getFilterObject().getFilter();
        Map<String, Object> data = new HashMap();
        data.put(KEY_FILTER_VALUE, filterJson);
        // Every match of the localized text loaded under ClearUnitFilterOperPlugin_2 is removed
        // from the description.
        data.put(KEY_FILTERDESCRIPTION, desc.replaceAll(ResManager.loadKDString("单据体.","ClearUnitFilterOperPlugin_2","taxc-tpo"), ""));
        return data;

    }


    /**
     * Captions containing a dot are shortened in place. Examples: a basedata caption "Tax
     * authority.Number" becomes "Tax authorityNumber"; other types keep the second segment, so
     * "Entry.Amount" becomes "Amount"; "Amount." splits into one segment and becomes "Amount".
     */
    private void renameFieldCaption(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> filterColumn : filterColumns) {
            Object type = filterColumn.get("type");
            String caption = (String)filterColumn.get("fieldCaption");
            if (caption.contains(".")) {
                if ("basedata".equals(type)) {
                    filterColumn.put("fieldCaption", caption.replaceAll("\\.", ""));
                } else if (caption.split( "\\.").length > 1) {
                    filterColumn.put("fieldCaption", caption.split("\\.")[1]);
                } else {
                    filterColumn.put("fieldCaption", caption.split("\\.")[0]);
                }
            }
        }

    }

}
