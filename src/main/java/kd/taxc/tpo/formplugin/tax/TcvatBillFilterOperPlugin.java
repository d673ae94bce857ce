/*
 * Runs a modal dialog in which a user builds a filter over an entity's fields, then hands the
 * result back to the form that opened it. After data binding, afterBindData reads the entity
 * number from the show parameters. It fills the filter grid with a whitelisted set of columns
 * whose captions are shortened and whose compare types are narrowed, then restores any filter JSON
 * passed in. Clicking OK serializes the grid's condition to JSON, builds a description string with
 * FilterBuilder, and returns both under KEY_FILTER_VALUE and KEY_FILTERDESCRIPTION before closing;
 * cancel just closes. The static sets and map are filled once by the static initializer and are
 * only read after that.
 */
package kd.taxc.tpo.formplugin.tax;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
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

public class TcvatBillFilterOperPlugin extends AbstractFormPlugin {

    /**
     * Public so the opener can read the returned map with the same keys; this key carries the text
     * built by FilterBuilder, and KEY_FILTER_VALUE carries the serialized condition JSON.
     */
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_BTNOK = "btnok";
    private static final String Key_filtergridap = "filtergridap";

    /**
     * Compare-type ids kept for a column named type; removeCompareTypes drops every other id from
     * that column's list.
     */
    private static final Set<String> types = new HashSet<>(Arrays.asList("105", "106"));
    /**
     * Compare-type ids kept for a column named vouchertype, filtered the same way.
     */
    private static final Set<String> vouchertypes = new HashSet<>(Arrays.asList("105", "106", "17", "34"));
    /**
     * Field-name prefixes (the text before the first dot) whose columns are limited to the ids in
     * basedataTypes.
     */
    private static final Set<String> basedatas =
        new HashSet<>(Arrays.asList("registertype", "codeandname", "baseregisteraddress", "registeraddress",
            "actualaddress", "accountingstandards", "taxoffice", "location"));
    private static final Set<String> basedataTypes =
        new HashSet<>(Arrays.asList("17", "34", "59", "60", "58", "67", "83"));
    /**
     * Applied after basedataTypes, and only to registeraddress and actualaddress; all four ids are
     * also in basedataTypes, so those columns end up with at most these four.
     */
    private static final Set<String> addressTypes = new HashSet<>(Arrays.asList("17", "34", "67", "83"));

    /**
     * Whitelist of filterable field names; each key maps to itself and only the presence of a key
     * is tested, so making a field filterable means adding a key here.
     */
    private static final Map<String, String> FILTER_FIELDS = new HashMap<>();
    static {
        FILTER_FIELDS.put("registertype.number", "registertype.number");
        FILTER_FIELDS.put("registertype.name", "registertype.name");
        FILTER_FIELDS.put("registertime", "registertime");
        FILTER_FIELDS.put("codeandname.number", "codeandname.number");
        FILTER_FIELDS.put("codeandname.name", "codeandname.name");
        FILTER_FIELDS.put("baseregisteraddress.longnumber", "baseregisteraddress.longnumber");
        FILTER_FIELDS.put("registeraddress.fullname", "registeraddress.fullname");
        FILTER_FIELDS.put("actualaddress", "actualaddress");
        FILTER_FIELDS.put("actualaddress.fullname", "actualaddress.fullname");
        FILTER_FIELDS.put("retiredsoldiers", "retiredsoldiers");
        FILTER_FIELDS.put("keygroup", "keygroup");
        FILTER_FIELDS.put("armyrelatives", "armyrelatives");
        FILTER_FIELDS.put("militarycadres", "militarycadres");
        FILTER_FIELDS.put("others", "others");
        FILTER_FIELDS.put("accountingstandards", "accountingstandards");
        FILTER_FIELDS.put("accountingstandards.number", "accountingstandards.number");
        FILTER_FIELDS.put("accountingstandards.name", "accountingstandards.name");
        FILTER_FIELDS.put("levytype", "levytype");
        FILTER_FIELDS.put("deadline", "deadline");
        FILTER_FIELDS.put("apitudetype", "apitudetype");
        FILTER_FIELDS.put("companytype", "companytype");
        FILTER_FIELDS.put("exporttype", "exporttype");
        FILTER_FIELDS.put("taxtype", "taxtype");
        FILTER_FIELDS.put("taxpayertype", "taxpayertype");
        FILTER_FIELDS.put("creditrating", "creditrating");
        FILTER_FIELDS.put("taxoffice.fullname", "taxoffice.fullname");
        FILTER_FIELDS.put("taxoffice.longnumber", "taxoffice.longnumber");
        FILTER_FIELDS.put("taxoffice.number", "taxoffice.number");
        FILTER_FIELDS.put("taxoffice.name", "taxoffice.name");
        FILTER_FIELDS.put("tccitzerodeclare", "tccitzerodeclare");
        FILTER_FIELDS.put("tcvatzerodeclare", "tcvatzerodeclare");
        FILTER_FIELDS.put("tcretzerodeclare", "tcretzerodeclare");
        FILTER_FIELDS.put("tcvvtzerodeclare", "tcvvtzerodeclare");
        FILTER_FIELDS.put("tcctzerodeclare", "tcctzerodeclare");
        FILTER_FIELDS.put("location.fullname", "location.fullname");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration click() is not called for the OK and cancel buttons.
        this.addClickListeners(new String[] {KEY_BTNCANCEL, KEY_BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 根据入参数据初始化数据过滤器控件
        String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
        // Without an entity number the grid is left unconfigured, and any filter JSON passed in is
        // ignored as well.
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        // Columns are configured before the saved condition is restored, so setDataFilter sets its
        // value on a grid that already holds this entity's columns.
        initFilterCondition(entityNumber);

        String filterJson = (String) getView().getFormShowParameter().getCustomParam("filterJson");
        if (StringUtils.isBlank(filterJson)) {
            return;
        }
        // 解析数据过滤器保存json串，设置到控件
        setDataFilter(filterJson);
    }

    // 初始化单据的条件配置界面并过滤字段
    private void initFilterCondition(String entityNumber) {
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition fc = filterGridState.getFilterCondition();
        // Clears the rows of the grid's current condition so the dialog starts empty;
        // setDataFilter may later replace the whole condition.
        fc.getFilterRow().clear();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The aliases are only set for "tctb_tax_main_form", which the openers pass. Other entity
        // numbers get the metadata as cached.
        if ("tctb_tax_main_form".equals(entityNumber)) {
            ((DynamicProperty) entityType.getFields().get("registeraddress")).setAlias("fregisteraddress");// 注册地址
            ((DynamicProperty) entityType.getFields().get("actualaddress")).setAlias("fadmindivisionfield");// 实际管辖地区
            ((DynamicProperty) entityType.getFields().get("taxoffice")).setAlias("ftaxoffice");// 主管税务机关
            ((DynamicProperty) entityType.getFields().get("accountingstandards")).setAlias("faccountcriterion");// 会计准则
            ((DynamicProperty) entityType.getFields().get("codeandname")).setAlias("fcodeandname");
            ((DynamicProperty) entityType.getFields().get("registertype")).setAlias("fregistertype");// 经济性质
            ((DynamicProperty) entityType.getFields().get("tccitzerodeclare")).setAlias("tccitzerodeclare");// 是否无企业所得税申报
            ((DynamicProperty) entityType.getFields().get("tcvatzerodeclare")).setAlias("tcvatzerodeclare");// 是否无增值税纳税申报
            ((DynamicProperty) entityType.getFields().get("tcretzerodeclare")).setAlias("tcretzerodeclare");// 附加税（费）申报
            ((DynamicProperty) entityType.getFields().get("tcvvtzerodeclare")).setAlias("tcvvtzerodeclare");// 是否无增值税预缴纳税申报
            ((DynamicProperty) entityType.getFields().get("tcctzerodeclare")).setAlias("tcctzerodeclare");// 车辆购置税申报
            ((DynamicProperty) entityType.getFields().get("location")).setAlias("location");
        }
        // Order matters. Columns are first cut to the whitelist in FILTER_FIELDS, then captions are
        // shortened, then compare types are narrowed. All three steps change the same column maps
        // in place before the grid receives them.
        List<Map<String, Object>> filterColumns = removeFilterColumns(new EntityTypeUtil().getFilterColumns(entityType));
        renameFieldCaption(filterColumns);
        removeCompareTypes(filterColumns);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNumber);
        // Pushes the now-empty condition back to the grid, and updateView then sends the new
        // columns and value to the client.
        filterGrid.SetValue(fc);
        this.getView().updateView(Key_filtergridap);
    }

    /**
     * 过滤字段
     * 
     * @param filterColumns
     */
    private List<Map<String, Object>> removeFilterColumns(List<Map<String, Object>> filterColumns) {
        // Builds a new list but keeps the original column maps, so caption changes below modify
        // the same maps the caller passes on.
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> filterColumn : filterColumns) {
            String fieldName = (String) filterColumn.get("fieldName");
            // Only field names present as keys in the FILTER_FIELDS map are kept. A column whose fieldName
            // is null or absent from the map is dropped.
            if (null != FILTER_FIELDS.get(fieldName)) {
                // The five identity fields keep their column but get a longer caption: the
                // original caption fills the %s of the localized template, so a caption X ends up
                // inside the parentheses.
                if (!fieldName.equals("retiredsoldiers") && !fieldName.equals("keygroup")
                    && !fieldName.equals("armyrelatives") && !fieldName.equals("militarycadres")
                    && !fieldName.equals("others")) {
                    list.add(filterColumn);
                } else {
                    // A null caption is formatted as the text null by String.format.
                    Object opt = filterColumn.get("fieldCaption");
                    filterColumn.put("fieldCaption",
                        String.format(ResManager.loadKDString("法人/业主身份信息(%s)", "TcvatBillFilterOperPlugin_0", "taxc-tpo", new Object[0]), opt));
                    list.add(filterColumn);
                }
            }
        }
        return list;
    }

    /**
     * 限制字段可用的比较类型
     * 
     * @param filterColumns
     */
    private void removeCompareTypes(List<Map<String, Object>> filterColumns) {
        for (Map<String, Object> filterColumn : filterColumns) {
            // The list is edited in place with removeIf, so it must be modifiable; the grid later
            // receives this same list.
            List<CompareTypeDto> compareTypes = (List<CompareTypeDto>)filterColumn.get("compareTypes");
            String fieldName = (String)filterColumn.get("fieldName");
            if ("type".equals(fieldName)) {
                compareTypes.removeIf(t -> !types.contains(t.getId()));
            } else if ("vouchertype".equals(fieldName)) {
                compareTypes.removeIf(t -> !vouchertypes.contains(t.getId()));
            }
            // fieldName cannot be null here, because removeFilterColumns drops any column without
            // a whitelisted name. The prefix before the first dot decides the base-data case, e.g.
            // taxoffice.number gives taxoffice, which is in basedatas.
            boolean contains = basedatas.contains(fieldName.split("\\.")[0]);
            if (contains) {
                compareTypes.removeIf(t -> !basedataTypes.contains(t.getId()));
                // Address columns are narrowed a second time, e.g. registeraddress.fullname keeps
                // only ids that are in both basedataTypes and addressTypes.
                if ("registeraddress".equalsIgnoreCase(fieldName.split("\\.")[0])
                    || "actualaddress".equalsIgnoreCase(fieldName.split("\\.")[0])) {
                    compareTypes.removeIf(t -> !addressTypes.contains(t.getId()));
                }
            }
        }

    }

    /**
     * 适配filtercondition组件
     * 
     * @param filterColumns
     */
    private void renameFieldCaption(List<Map<String, Object>> filterColumns) {

        // Only captions that contain a dot are changed; all others pass through untouched.
        for (Map<String, Object> filterColumn : filterColumns) {
            Object type = filterColumn.get("type");
            String caption = (String) filterColumn.get("fieldCaption");
            if (caption.contains(".")) {
                if ("basedata".equals(type)) {
                    // Base-data captions lose every dot, so A.B becomes AB.
                    filterColumn.put("fieldCaption", caption.replaceAll("\\.", ""));
                } else {
                    if (caption.split("\\.").length > 1) {
                        // Other types keep the second dot-separated segment, so A.B.C becomes B.
                        filterColumn.put("fieldCaption", caption.split("\\.")[1]);
                    } else {
                        // Reached when a single non-empty segment is followed only by dots,
                        // because split drops trailing empty strings: A. becomes A.
                        filterColumn.put("fieldCaption", caption.split("\\.")[0]);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void setDataFilter(String dataFilter) {
        // 反序列化
        Map<String, Object> filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(dataFilter, Map.class);
        // Registers the two classes the serializer may build while reading the map: the condition
        // and its filter rows.
        List<IDataEntityType> dts = new ArrayList<>();
        dts.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dts.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dts);
        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        // 再设置到控件
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        // Replaces the empty condition that initFilterCondition set with the saved one.
        filterGrid.SetValue(filterCondition);
    }

    // 监听按钮
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Keys are compared ignoring case; any other click only reaches super.click.
        String key = ((Control)evt.getSource()).getKey();
        if (KEY_BTNOK.equalsIgnoreCase(key)) {// 条件确认
            returnDataToParent();
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {// 关闭
            this.getView().close();
        }
    }

    // 返回数据给父页面
    private void returnDataToParent() {
        Map<String, Object> ret = getConfig();
        String err = (String) ret.get("err");
        // 执行完毕后返回数据给父页面并关闭当前页面
        if (!StringUtils.isBlank(err)) {
            this.getView().showMessage(ResManager.loadKDString("条件配置不完整", "TcvatBillFilterOperPlugin_1", "taxc-tpo", new Object[0]), err, MessageTypes.Default);
        } else {
            // The map reaches the opener's close callback; TcvatTaxSubjectFeePlugin saves it when
            // the action id is setting.
            this.getView().returnDataToParent(ret);
            this.getView().close();
        }
    }

    private Map<String, Object> getConfig() {
        // 获取数据过滤器控件中的筛选条件对象
        FilterGrid filterGrid = this.getControl(Key_filtergridap);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        final List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // With no rows the dialog still returns a map, holding empty strings under both keys, and
        // skips serialization and FilterBuilder.
        if (filterRows == null || filterRows.isEmpty()) {
            Map<String, Object> data = new HashMap<>();
            data.put(KEY_FILTER_VALUE, "");
            data.put(KEY_FILTERDESCRIPTION, "");
            return data;
        }

        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        // 处理字段标题
        renameFieldCaption(filterColumns);
        // DCJSON序列化使用
        String modelType = "DynamicFormModel";
        // Writing uses a binder for the DynamicFormModel domain model, while setDataFilter reads
        // with a serializer built from the two class types.
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        // The flag is set on the binder before serializeToMap runs, so it applies to this
        // serialization.
        binder.setWriteInheritFlag(true);
        // 序列化为json串保存
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
        String filterJson = SerializationUtils.toJsonString(filterConditionMap);

        // 设置页面显示的过滤条件描述
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        // getFilter returns the built condition as text, which becomes the description.
        String desc = filterBuilder.getFilterObject().getFilter();

        Map<String, Object> data = new HashMap<>();
        data.put(KEY_FILTER_VALUE, filterJson);
        // Every match of the localized entry prefix is removed from the description before it is
        // returned.
        data.put(KEY_FILTERDESCRIPTION, desc.replaceAll(ResManager.loadKDString("单据体.", "TcvatBillFilterOperPlugin_2", "taxc-tpo", new Object[0]), ""));
        return data;
    }
}
