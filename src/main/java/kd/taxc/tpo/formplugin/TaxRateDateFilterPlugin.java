/*
 * Limits a tax-rate tree list to the general rate range valid today for the caller's taxpayer
 * type, and merges the rates and tax methods of rows that share a merge code. The taxpayer type
 * and org come from getParam. Non-general ranges valid today are kept only when they match the
 * org's condition JSON, and their entries feed the merge map in createListDataProvider.
 * packageData rewrites the displayed rate and method text. beforeClosed checks the rows being
 * returned: it cancels closing when their business categories may not be combined for that
 * taxpayer type, or when they share no rate.
 */
package kd.taxc.tpo.formplugin;

import com.google.common.collect.Lists;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * 税率列表过滤插件：按当前日期和纳税人类型过滤税率范围，
 * 并按合并编码合并展示税率与计税方法
 *
 */
public class TaxRateDateFilterPlugin extends StandardTreeListPlugin implements CreateListDataProviderListener {


  /**
   * 构建树形查询过滤条件 根据当前时间 控制树形节点的过滤显示
   * @param e
   */
  public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    super.buildTreeListFilter(e);
    TreeListModel source = (TreeListModel) e.getSource();
    // The tree filter gets the same general-range restriction that setFilter puts on the list, so
    // tree nodes and list rows are limited by one range id.
    source.getTreeFilter().add(buildTaxRangeFilter());
  }

  /**
   * 注册监听
   */
  public void initialize() {
    BillList billlistap = (BillList) this.getControl("billlistap");
    // Registering here makes the list call createListDataProvider, which may replace the default
    // data provider with the merging one.
    billlistap.addCreateListDataProviderListener(this);
  }

  /**
   * 根据界面参数计算适用的税率范围 id
   * @param e
   */
  public void afterCreateNewData(EventObject e) {
    // The returned id list is discarded; createListDataProvider calls initData again on its own.
    initData();
  }

  private List<Long> initData() {
    // Runs in two steps: queryConditionJson loads the non-general ranges valid today, then
    // getParentTableId keeps only the ids whose condition JSON matches the current org.
    Object taxpayertype = getParam("taxpayertype");
    Map<Object, DynamicObject> conditionjson = queryConditionJson(taxpayertype);
    return getParentTableId(conditionjson);
  }

  /**
   * 根据嵌套关系取 参数
   * @param param
   * @return
   */
  private Object getParam(String param) {
    Object value;
    // The parent view is used only when it has a control keyed by the parameter name; otherwise
    // the custom show parameters are read, so the value is null when neither supplies it.
    if (null != this.getView().getParentView() && this.getView().getParentView().getControl(param) != null) {
      value = this.getView().getParentView().getModel().getValue(param);
    } else {
      value = this.getView().getFormShowParameter().getCustomParams().get(param);
    }
    return value;
  }

  /**
   * 设置整个列表的过滤条件 按当前有效的通用税率范围过滤，并隐藏 iscontainnow
   * @param e 参数
   */
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
    e.getQFilters().add(buildTaxRangeFilter());
    this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow"});
  }

  private QFilter buildTaxRangeFilter(){
    // A range counts as valid when startdate <= now and enddate is either >= now or empty, which
    // makes an empty end date open-ended.
    Date now = new Date();
    QFilter startdate = new QFilter("startdate", "<=", now);
    QFilter enddate = new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate"));
    QFilter taxpayertype = new QFilter("taxpayertype", "=", this.getParam("taxpayertype"));
    // Only general ranges ("1") are picked here; queryConditionJson picks the non-general ones
    // ("0").
    QFilter general = new QFilter("general", "=", "1");
    // loadSingle yields one matching range, and only its id is used.
    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tpo_tcvat_taxrate",
        "id", new QFilter[]{startdate, enddate, taxpayertype, general});
    QFilter qFilter;
    if (dynamicObject != null) {
      qFilter = new QFilter("taxrange", "in", dynamicObject.getLong("id"));
    }else {
      // With no valid general range, only rows whose taxrange is empty stay visible.
      qFilter = new QFilter("taxrange", "is null", null);
    }
    return qFilter;
  }

  /**
   * 按合并编码合并同组分录的税率和计税方法后展示
   * @param args 参数
   */
  public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    List<Long> parentTableIdList = initData();
    QFilter idFilter = new QFilter("taxrange", "in", parentTableIdList);
    // When no org-matching range exists, the framework's default data provider stays in place and
    // no merging happens.
    if(!CollectionUtils.isEmpty(parentTableIdList)) {
      DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_tcvat_taxrateentry",
          "taxmethod,taxrate,mergecode,taxrange", new QFilter[]{idFilter});
      // Entries are grouped across all matched ranges, so rows from different ranges are merged
      // when they share a merge code.
      Map<String,List<DynamicObject>> mergecodeMap = dynamicObjects.stream().collect(Collectors.groupingBy(entry -> entry.getString("mergecode")));

      args.setListDataProvider(new ListDataProvider() {
        public DynamicObjectCollection getData(int start, int limit) {
          // The base provider builds the page first; rows are then changed in place before being
          // returned.
          DynamicObjectCollection collection = super.getData( start, limit);
          for (DynamicObject object : collection) {
            List<DynamicObject> allNeedMergedCollection = mergecodeMap.get(object.getString("mergecode"));
            if(allNeedMergedCollection != null && allNeedMergedCollection.size() > 0){
              List<String> taxRateList = allNeedMergedCollection.stream().map(r->r.getString("taxrate")).collect(Collectors.toList());
              taxRateList.add(object.getString("taxrate"));
              // The group's values come first and the row's own value last, with duplicates
              // dropped. Example: group rates "9%","6%" and row rate "9%" give "9%、6%".
              object.set("taxrate",taxRateList.stream().distinct().collect(Collectors.joining("、")));
              List<String> taxMethodList = allNeedMergedCollection.stream().map(r->r.getString("taxmethod")).collect(Collectors.toList());
              taxMethodList.add(object.getString("taxmethod"));
              object.set("taxmethod",taxMethodList.stream().distinct().collect(Collectors.joining("、")));
            }
          }
          return collection;
        }
      });
    }
  }

  /**
   * 界面关闭前校验所选税收业务分类能否同时选择且有相同税率
   * @param e 参数
   */
  public void beforeClosed(BeforeClosedEvent e) {
    Object taxpayertype = this.getParam("taxpayertype");
    ListView source = (ListView) e.getSource();
    // returnToParentData is read by reflection from the ListView; it holds the rows about to be
    // returned, and only those rows are validated.
    Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
    AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) ReflectionUtils.getField(field, source);
    if (!CollectionUtils.isEmpty(listSelectedRows)) {
      // Primary keys are parsed through their string form, so a key that is not numeric throws
      // NumberFormatException.
      List<Long> ids = (List) listSelectedRows.stream().map((lsr) -> {
        return Long.parseLong(lsr.getPrimaryKeyValue().toString());
      }).collect(Collectors.toList());
      Map<Object, DynamicObject> taxrates = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "tpo_tcvat_taxrateentry");
      List<String> rateList = null;
      boolean hasGoods = false;
      boolean hasLabour = false;
      boolean hasServices = false;
      boolean hasRealEstate = false;
      for (Map.Entry<Object, DynamicObject> entry : taxrates.entrySet()) {
        String taxrate = entry.getValue().getString("taxrate");
        // The rate lists are intersected across entries. Example: "13%、9%" and then "9%、6%" leave
        // ["9%"].
        List<String> list = Lists.newArrayList(taxrate.split("、"));
        if (rateList == null) {
          rateList = list;
        } else {
          rateList.removeIf((next) -> !list.contains(next));
        }
        String number = entry.getValue().getString("number");
        // The classification comes from the first character of number: "1" sets hasGoods,
        // "2" hasLabour, "5" hasRealEstate, anything else hasServices; an entry without a number
        // throws here.
        if (number.startsWith("1")) {
          hasGoods = true;
        } else if (number.startsWith("2")) {
          hasLabour = true;
        } else if (number.startsWith("5")) {
          hasRealEstate = true;
        } else {
          hasServices =true;
        }
      }
      // General taxpayers ("ybnsr") may not mix goods with labour, and may not mix either one with
      // services or real estate. Services together with real estate is allowed.
      if (Objects.equals("ybnsr", taxpayertype)) {
        if (hasGoods && hasLabour) {
          this.getView().showErrorNotification(ResManager.loadKDString("货物类和劳务类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_0", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }
        if (hasGoods && (hasServices || hasRealEstate)) {
          this.getView().showErrorNotification(ResManager.loadKDString("货物类和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_1", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }

        if (hasLabour && (hasServices || hasRealEstate)) {
          this.getView().showErrorNotification(ResManager.loadKDString("劳务类和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_2", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }

      }
      // Small-scale taxpayers ("xgmnsr") may not combine any two of goods/labour, services and
      // real estate, though goods with labour is allowed. Each failed check cancels and returns at
      // once, so only the first matching message is shown.
      if(Objects.equals("xgmnsr", taxpayertype)) {
        if ((hasGoods || hasLabour) && hasServices) {
          this.getView().showErrorNotification(ResManager.loadKDString("货物类、劳务类和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_4", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }
        if ((hasGoods || hasLabour) && hasRealEstate) {
          this.getView().showErrorNotification(ResManager.loadKDString("货物类、劳务类和销售不动产类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_5", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }
        if ((hasServices && hasRealEstate)) {
          this.getView().showErrorNotification(ResManager.loadKDString("销售服务、无形资产和销售不动产类税收业务类型不允许同时选择，请分别配置规则！", "TaxRateDateFilterPlugin_6", "taxc-tpo", new Object[0]));
          e.setCancel(true);
          return;
        }

      }
      // The common-rate check runs for every taxpayer type, including values other than the two
      // above.
      if (CollectionUtils.isEmpty(rateList)) {
        this.getView().showErrorNotification(ResManager.loadKDString("所选的税收业务分类没有相同的税率, 请重新选择！", "TaxRateDateFilterPlugin_3", "taxc-tpo", new Object[0]));
        e.setCancel(true);
      }
    }

  }

  /**
   * 自定义界面展示文本
   * @param e 参数
   */
  public void packageData(PackageDataEvent e) {
    Object taxpayertype = this.getParam("taxpayertype");
    if (e.getSource() instanceof TextColumnDesc && ((TextColumnDesc)e.getSource()).getKey().equals("taxmethod")) {
      DynamicObject rowData = e.getRowData();
      String taxmethod = rowData.getString("taxmethod");
      StringBuilder sb = new StringBuilder();
      // General taxpayers always get the general-method tag first. The other tags are added in a
      // fixed order (5%, 3%, exempt) for each phrase the merged method text contains.
      if("ybnsr".equals(taxpayertype)) {
        sb.append(ResManager.loadKDString("【一般计税】", "TaxRateDateFilterPlugin_7", "taxc-tpo", new Object[0]));
      }
      // Matching uses ResManager's localized phrases, so the stored method text must be in the
      // same language as the current resources.
      if (taxmethod.contains(ResManager.loadKDString("按5%简易征收", "TaxRateDateFilterPlugin_8", "taxc-tpo", new Object[0]))) {
        sb.append(ResManager.loadKDString("【按5%简易征收】", "TaxRateDateFilterPlugin_9", "taxc-tpo", new Object[0]));
      }

      if (taxmethod.contains(ResManager.loadKDString("按3%简易征收", "TaxRateDateFilterPlugin_10", "taxc-tpo", new Object[0]))) {
        sb.append(ResManager.loadKDString("【按3%简易征收】", "TaxRateDateFilterPlugin_11", "taxc-tpo", new Object[0]));
      }

      if (taxmethod.contains(ResManager.loadKDString("免税", "TaxRateDateFilterPlugin_12", "taxc-tpo", new Object[0]))) {
        sb.append(ResManager.loadKDString("【免税】", "TaxRateDateFilterPlugin_13", "taxc-tpo", new Object[0]));
      }
      e.setFormatValue(sb.toString());
    } else if (e.getSource() instanceof TextColumnDesc && ((TextColumnDesc)e.getSource()).getKey().equals("taxrate")) {
      DynamicObject rowData = e.getRowData();
      String taxmethod = rowData.getString("taxmethod");
      String taxrate = rowData.getString("taxrate");
      String[] split = taxrate.split("、");

      List<String> rateList = new ArrayList<>();
      for (String rate : split) {
        // These three rates are dropped from the display only; the row's stored taxrate keeps
        // them.
        if ("16%".equals(rate) || "17%".equals(rate) || "11%".equals(rate)) {
          continue;
        }
        rateList.add(rate);
      }

      // Simplified-levy rates implied by the method text are appended when missing. Example:
      // taxrate "13%、16%" with a method containing the 3% phrase shows "13%、3%".
      if (taxmethod.contains(ResManager.loadKDString("按5%简易征收", "TaxRateDateFilterPlugin_8", "taxc-tpo", new Object[0])) && !rateList.contains("5%")) {
        rateList.add("5%");
      }
      if (taxmethod.contains(ResManager.loadKDString("按3%简易征收", "TaxRateDateFilterPlugin_10", "taxc-tpo", new Object[0])) && !rateList.contains("3%")) {
        rateList.add("3%");
      }

      e.setFormatValue(String.join("、", rateList));
    }
  }

  /***
   * 通过当前日期和纳税人类型,查询过滤范围
   * @param taxpayertype 纳税人类型
   * @return 过滤范围（id 与 conditionjson）
   */
  private Map<Object, DynamicObject> queryConditionJson(Object taxpayertype) {
    Date now = new Date();
    // Same validity window as buildTaxRangeFilter, but restricted to non-general ranges.
    QFilter startdate = new QFilter("startdate", "<=", now);
    QFilter enddate = new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate"));
    QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxpayertype);
    QFilter general = new QFilter("general", "=", "0");
    // The result is keyed by range id, and each value carries the range's conditionjson.
    return BusinessDataServiceHelper.loadFromCache("tpo_tcvat_taxrate",
        "id,conditionjson", new QFilter[]{startdate, enddate, taxpayertypeFilter, general});
  }

  /***
   * 通过用户当前组织id获取过滤范围
   * @param conditionjson 过滤条件集合
   */
  private List<Long> getParentTableId(Map<Object, DynamicObject> conditionjson) {
    List<Long> parentTableIdList = new ArrayList<>();
    // org_id is parsed through String.valueOf, so a missing or non-numeric org_id makes
    // Long.parseLong throw.
    Object org_id = this.getParam("org_id");
    for (DynamicObject object : conditionjson.values()) {
      String conditionStr = object.getString("conditionjson");
      // A range id is kept only when the helper's result data is true for this org and the range's
      // conditionjson.
      boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(String.valueOf(org_id)), conditionStr).getData();
      if (exists) {
        parentTableIdList.add(object.getLong("id"));
      }
    }
    return parentTableIdList;
  }

}
