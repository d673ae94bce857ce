/*
 * List plugin for tax refund records that shapes how rows are shown, filtered and opened. The date
 * column shows a start-to-end range, and the list reloads after the confirm, cancel,
 * voucher-generate and voucher-delete operations. filterContainerInit trims filter defaults and
 * declare-type options using the form's custom parameters. filterContainerSearchClick records the
 * field names the user searched on, and setFilter later uses that record to drop other filters,
 * adds the declare-type restriction and moves the start-date upper bound onto the end date.
 * Clicking a declare number loads the matching declaration bill and opens its declaration page
 * read-only in a new tab.
 */
package kd.taxc.tpo.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.common.enums.MainTableMetaMatchEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 退税信息清单
 */
public class TaxRefundInfoListPlugin extends AbstractListPlugin {

    private static final String TCETR_DECLARE_MAIN = "tcetr_declare_main";

    private static final String TPO_TAX_REFUND_INFO = "tpo_tax_refund_info";

    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    /**
     * Set by the first search click and never reset, so setFilter prunes filters only after the
     * user has searched at least once.
     */
    private boolean isClickSearch = false;
    /**
     * 已加载过滤条件字段列表
     */
    private List<String> filterFieldList = new ArrayList<>();


    /**
     * Only the startdate column is rewritten: its cell shows both dates in the Chinese
     * year-month-day pattern, joined by a hyphen. Other columns keep their values.
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String columnDescKey = columnDesc.getKey();
        if ("startdate".equals(columnDescKey)) {
            String startdate = DateUtils.format(data.getDate("startdate"), DateUtils.YYYYMMDD_CHINESE);
            String enddate = DateUtils.format(data.getDate("enddate"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(startdate + "-" + enddate);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        BillList billlist = (BillList) this.getControl("billlistap");
        String operateKey = args.getOperateKey();
        if ( "confirmtaxrefund".equals(operateKey)
                || "canceltaxrefund".equals(operateKey)
                || "generatevoucher".equals(operateKey)
                || "deletevoucher".equals(operateKey)) {
            // Reloads the list so that changes made by these four operations appear at once. Other
            // operation keys leave the list as it is.
            billlist.refresh();
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Names are only ever added to filterFieldList, so fields from earlier searches stay in it
        // for the life of this plugin instance.
        isClickSearch = true;
        // 申报类型过滤条件始终保留
        this.filterFieldList.add("declaretype");
        // 过滤其他的已过滤字段
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterValues.get("schemefilter");
        List<Map<String, List<Object>>> fastFilterList = filterValues.get("fastfilter");
        if (fastFilterList != null) {
            // A fast-filter search adds only the entry "1", not the names of the fields it
            // searched on.
            this.filterFieldList.add("1");
        }
        if (customFilterList != null) {
            // Custom filters contribute the first FieldName of each entry, walked from the last
            // entry down.
            for (int i = customFilterList.size() -1; i >= 0; i--) {
                Map<String, List<Object>> customFilter = customFilterList.get(i);
                List<Object> fieldNames = customFilter.get("FieldName");
                if (fieldNames != null && fieldNames.isEmpty() == false) {
                    String name = (String) fieldNames.get(0);
                    this.filterFieldList.add(name);
                }
            }
        }
        if (schemeFilterList != null) {
            for (int i = schemeFilterList.size() -1; i >= 0; i--) {
                Map<String, List<Object>> schemeFilter = schemeFilterList.get(i);
                List<Object> fieldNames = schemeFilter.get("FieldName");
                if (fieldNames != null && fieldNames.isEmpty() == false) {
                    String name = (String) fieldNames.get(0);
                    // 如果包含点，另加入把后段替换为id的字段名
                    this.filterFieldList.add(name);
                    // For a scheme field with a dot, both forms are kept, with the second
                    // dot-separated segment replaced by id. For example, org.name adds org.name
                    // and then org.id. A name without a dot is added twice.
                    if (name.contains(".")) {
                        String[] split = name.split("\\.");
                        name = name.replace(split[1], "id");
                    }
                    this.filterFieldList.add(name);
                }
            }
        }
        super.filterContainerSearchClick(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // orgdefault falls back to the string "false", so unless the opener passes another value,
        // the org name filter default is set to an empty value.
        Object orgDefault = customParams.getOrDefault("orgdefault", "false");
        Object startdate = customParams.get("startdate");
        // 初始化过滤条件，设置默认值
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeList = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "org.name") && "false".equals(orgDefault)) {
                filterColumn.setDefaultValues(Collections.singletonList(""));
            }
            if (StringUtils.equals(fieldName, "startdate") && Objects.nonNull(startdate)) {
                filterColumn.setDefaultValues(Collections.singletonList(startdate));
            }
        }

        // declaretype is a comma-separated list of values. When present, the declare type scheme
        // filter offers only those combo items, so the user cannot pick a type the opener left
        // out.
        String declaretypeStr = (String) customParams.get("declaretype");
        for (FilterColumn filterColumn : schemeList) {
            String fieldName = filterColumn.getFieldName();
            if ("declaretype".equals(fieldName) && StringUtils.isNotBlank(declaretypeStr)) {
                String[] declaretypes = declaretypeStr.split(",");
                List<String> declareList = Arrays.asList(declaretypes);
                List<ComboItem> comboItems = ((SchemeFilterColumn) filterColumn).getComboItems();
                // 移除declareList 中不包含的ComboItem
                comboItems.removeIf(next -> !declareList.contains(next.getValue()));
            }
        }
        super.filterContainerInit(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (isClickSearch) {
            // After a search, any filter whose property is not in filterFieldList is removed,
            // which drops filters on fields the user did not search on.
            e.getQFilters().removeIf(next -> !this.filterFieldList.contains(next.getProperty()));
        }
        List<QFilter> resultFilter = new ArrayList<>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String declaretypeStr = (String) customParams.get("declaretype");
        // The opener's declare types are always enforced with an in filter, whether or not a
        // search has happened.
        if (StringUtils.isNotBlank(declaretypeStr)) {
            String[] declaretypes = declaretypeStr.split(",");
            resultFilter.add(new QFilter("declaretype", "in", declaretypes));
        }
        // 属期起的<条件转为属期止<=，其他条件原样保留
        for (QFilter eQFilter : e.getQFilters()) {
            // recombine splits each filter into its parts so that each startdate condition can be
            // checked on its own. A part startdate < X becomes enddate <= X, and every other part
            // is copied as it is.
            for (QFilter filter : eQFilter.recombine()) {
                if ("startdate".equals(filter.getProperty())) {
                    if ("<".equals(filter.getCP())) {
                        resultFilter.add(new QFilter("enddate", "<=", filter.getValue()));
                    } else {
                        resultFilter.add(filter);
                    }
                } else {
                    resultFilter.add(filter);
                }
            }
        }

        // The rebuilt parts are appended, and the filters already in the event also stay in place.
        e.getQFilters().addAll(resultFilter);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("declarenum".equals(fieldName)) {
            // Cancelling stops the default hyperlink handling, so only the declaration page opened
            // below is shown.
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // 查询行数据
            DynamicObject taxRefundInfo = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), TPO_TAX_REFUND_INFO);
            // 根据申报编号查询主表信息
            String declarenum = taxRefundInfo.getString("declarenum");
            String declareType = taxRefundInfo.getString("declaretype");
            // The declare type chooses which main entity to load, and the refund row's declarenum
            // is matched against that entity's billno.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(MainTableMetaMatchEnum.getMainTableMetaByDeclareType(declareType), new QFilter[]{new QFilter("billno", "=", declarenum)});
            Map<String, Object> customParams = new HashMap<>(4);
            // Declare types of version "3" get entry id, bill number and, unless the type is
            // tcvat_taxrefund, draft ids. Other versions get sbbid, type and tax period keys.
            if ("3".equals(MainTableMetaMatchEnum.getVersionByDeclareType(declareType))) {
                buildCustomerVersion3(object, customParams, "tcvat_taxrefund".equals(declareType));
            } else {
                buildCustomerVersion2(object, customParams);
            }
            addPrivateField(customParams, object, declareType);
            showDeclarePage(StringUtils.trimToEmpty(declareType), customParams, object);
        }
    }

    private void buildCustomerVersion3(DynamicObject object, Map<String, Object> customParams, boolean isldts) {
        // entryid and billno are passed as strings taken from the loaded bill.
        customParams.put("entryid", object.getString("id"));
        customParams.put("billno", object.getString("billno"));
        buildDefaultCustomer(object, customParams);
        //非退税总表添加草稿库ID参数
        if (isldts) {
            return;
        }
        DynamicObjectCollection jzjtdraft = object.getDynamicObjectCollection("jzjtdraft");
        if (CollectionUtils.isNotEmpty(jzjtdraft)) {
            // draftIds joins the fbasedataid ids of the jzjtdraft rows into one comma-separated
            // string.
            customParams.put("draftIds", jzjtdraft.stream().map(j -> j.getString("fbasedataid.id")).collect(Collectors.joining(",")));
        }
    }

    private String buildCustomerVersion2(DynamicObject object, Map<String, Object> customParams) {

        buildDefaultCustomer(object, customParams);
        Date skssqq = object.getDate(SKSSQQ);
        Date skssqz = object.getDate(SKSSQZ);
        String type = object.getString("type");
        // Both type and templatetype receive the bill's type value.
        customParams.put("sbbid", object.getString("id"));
        customParams.put("type", type);
        customParams.put("templatetype",type);
        // taxperiod keeps the first seven characters of the yyyy-MM-dd start date, which is its
        // year and month.
        customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
        customParams.put("taxperiod", DateUtils.format(skssqq, "yyyy-MM-dd").substring(0, 7));
        return type;
    }

    private void buildDefaultCustomer(DynamicObject object, Map<String, Object> customParams) {
        Date skssqq = object.getDate(SKSSQQ);
        Date skssqz = object.getDate(SKSSQZ);
        // orgid is stored as a string here, and showDeclarePage relies on that when it parses it.
        customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
        customParams.put(ORGNAME_KEY, object.getDynamicObject("org").getString("name"));
        customParams.put(SKSSQQ, DateUtils.format(skssqq, "yyyy-MM-dd"));
        customParams.put(SKSSQZ, DateUtils.format(skssqz, "yyyy-MM-dd"));
        // from is set to history and readonly to true for every page opened from this list.
        customParams.put("from", "history");
        customParams.put("readonly", Boolean.TRUE);
        customParams.put("modifytime", object.getDate("modifytime"));
    }

    private void addPrivateField(Map<String, Object> customParams, DynamicObject object, String declareType) {
        for (String field : MainTableMetaMatchEnum.getFieldsByDeclareType(declareType)) {
            // Copies the extra fields that MainTableMetaMatchEnum lists for the declare type,
            // reading each one from the bill under the same name.
            customParams.put(field, object.get(field));
        }
    }

    private void showDeclarePage(String type, Map<String, Object> customParams, DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
        // The page ids and the fallback caption all come from the declare type. The caller has
        // already trimmed a null type to an empty string.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);

        //已申报时打开申报查看页面
        if (object.containsProperty("declarestatus") && "declared".equals(object.getString("declarestatus"))) {
            param.setFormId(templateEnum.getDeclareShowPage());
            DeclareRequestModel requestModel = new DeclareRequestModel();
            // buildDefaultCustomer stored orgid as a string, so it is parsed back to a long here.
            requestModel.setOrgId(Long.parseLong((String) customParams.get(ORGID_KEY)));
            requestModel.setTemplateType(type);
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate(SKSSQQ)));
            requestModel.setSkssqz(DateUtils.format(object.getDate(SKSSQZ)));
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }
        customParams.put("declarenumber",object.getString("billno"));
        param.setCustomParams(customParams);
        // The enum caption is used when it is not blank. Otherwise the caption is the taxpayer
        // type name from TemplateTypeConstant placed into the localized "%s申报" pattern.
        if (StringUtils.isNotBlank(MainTableMetaMatchEnum.getCaptionByDeclareType(type))) {
            param.setCaption(MainTableMetaMatchEnum.getCaptionByDeclareType(type));
        } else {
            param.setCaption(String.format(ResManager.loadKDString("%s申报", "TaxRefundInfoListPlugin_0", "taxc-tpo", new Object[0]), TemplateTypeConstant.getNsrtypemap().get(type)));
        }
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }
}
