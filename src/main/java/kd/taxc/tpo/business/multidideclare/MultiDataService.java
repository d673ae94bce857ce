/*
 * Loads, recalculates, formats, checks and saves multi-dimensional declaration forms, and
 * snapshots them as history. A form is a main record plus detail rows, one per cell, keyed by cell
 * strings whose parts are joined with '#'. queryData rebuilds a flat page map and groups the
 * dynamic-row cells. refreshData and changeData feed that map and its parameters into the formula
 * contexts, and the type maps from getFieldsTypeToShow drive changeToShow and saving.
 * saveTaxDeclareData writes main fields and changed cells in one new transaction, locks only on
 * add, then records edit history. saveHisTaxDeclareData stores queryData's map as JSON, which
 * queryHistoryData reads back.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.DeclareReportOpenFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.DeclareReportSaveHisFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.StyleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tpo.business.formula.MultiDynamicRowService;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.HashedMap;

/**
 * Every member is static, so the only state shared across calls is the logger, the constants below
 * and whatever the type-map builders put into CacheUtils.
 */
public class MultiDataService {

    private static Log logger = LogFactory.getLog(MultiDataService.class);

    /**
     * Cache key pattern filled with the model id alone; for example, model 5 gives fieldType_5.
     */
    private static final String MODEL_FIELD_TYPE = "fieldType_%s";
    /**
     * Cache key pattern filled with the model id, the template id and the template's modify time
     * in milliseconds. When that time is null the last part is empty. For example, model 5,
     * template 9 and a time of 1000 give fieldType_5_9_1000, so an edited template yields a new
     * key.
     */
    private static final String TEMPLATE_FIELD_TYPE = "fieldType_%s_%s_%s";

    protected static final String REGETDATA_KEY = "regetdata";

    /**
     * Main-table properties that an edit save leaves untouched. saveTaxDeclareData writes them
     * only when it creates the main record. They are matched against the last '#' part of a
     * main-table key.
     */
    private static List<String> editSaveExcludeFields = Lists.newArrayList("billstatus", "billno", "org", "skssqq", "skssqz", "templateid", "createtime", "creator","attachment");
    /**
     * Date properties parsed with the day-only pattern yyyy-MM-dd on save; other Date properties
     * default to yyyy-MM-dd HH:mm:ss. They are compared with the second '#' part of the key, which
     * for a mainTable#field key is the field itself.
     */
    private static List<String> SHORT_TIME = Lists.newArrayList("skssqq", "skssqz");

    /**
     * 查询申报表数据
     *
     * @param declareModel
     * @return
     */
    public static DeclareResponseModel queryData(DeclareRequestModel declareModel) {

        // Callers always get a response object, never null. It stays empty when the request is
        // null, has no template id, or no main record matches the id.
        final DeclareResponseModel responseModel = new DeclareResponseModel();
        if (null == declareModel) {
            return responseModel;
        }
        Long id = declareModel.getId();
        final Map<String, String> data = new HashMap<>(16);
        Long templateId = declareModel.getTemplateId();
        if (null == templateId) {
            return responseModel;
        }

        //获取动态行
        List<DynamicRowModel> dynamicRowModelList = MultiDynamicRowService.getDynRowSetList(templateId);

        declareModel.setTemplateId(templateId);

        Long fid = declareModel.getId();

        // The main record is matched by its own id, and its detail rows by entryid, both taken
        // from the request id.
        QFilter mainFilter = new QFilter("id", "=", fid);
        QFilter detailFilter = new QFilter("entryid", "=", fid);

        Long modelId = declareModel.getModelId();
        //获取表名
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        // The model id chooses the table pair. The main table holds header fields and the detail
        // table holds one row per cell.
        String mainTable = declareTable.getMainTable();
        String detailTable = declareTable.getDetalTable();

        //查询该申报表主表字段
        String queryFields = MetadataUtil.getAllFieldToQuery(mainTable);

        DynamicObject mainObj = QueryServiceHelper.queryOne(mainTable, queryFields, new QFilter[]{mainFilter});
        if (mainObj == null) {
            return responseModel;
        }
        //设置取值的主表字段到data
        long taxSystem = 1L;
        String dataSource = "";
        // Each queried main field goes into data as mainTable#field; for example, main table t and
        // field billno give key t#billno. taxSystem stays 1 and dataSource stays empty when those
        // fields are not among the queried ones.
        for (String field : queryFields.split(",")) {
            data.put(mainTable + "#" + field, mainObj.getString(field));
            if ("taxsystem".equals(field)) {
                taxSystem = mainObj.getLong("taxsystem");
            }
            if ("datatype".equals(field)) {
                dataSource = mainObj.getString(field);
            }
        }

        //格式化纳税人信息 --组织信息
        try {
            // Organization details are merged over the main fields. Any failure is only logged, so
            // the form still loads without them.
            long orgId = mainObj.getLong("org");
            data.putAll(YbnsrService.getOrgInfoById(orgId, taxSystem, mainTable, declareModel.getExtendParams()));
        } catch (Exception e) {
            logger.error(e);
        }

        // Rows come back ordered by index, which fixes the order in which dynamic-row cells are
        // grouped into rows below.
        DynamicObjectCollection detailRows = QueryServiceHelper.query(detailTable, "cellnumber, dynrowno, index, value, valuetype", new QFilter[]{detailFilter}, "index");
        //存储动态行数据
        Map<String, List<Map<String, String>>> dyMap = new HashMap<>();
        //行
        List<Map<String, String>> rowList = new ArrayList<>();
        //重组数据
        for (DynamicObject detail : detailRows) {
            // Every cell, dynamic or not, also lands in the flat data map by its cell number; if a
            // number repeats, the later row's value wins.
            String cellKey = detail.getString("cellnumber");
            String cellValue = detail.getString("value");

            data.put(cellKey, cellValue);

            //处理动态行数据
            String dynrowno = detail.getString("dynrowno");

            // Only cells with a dynamic row number are grouped. Each existing row of that number
            // is checked with isSameRow against the cell key, and a cell matching no row starts a
            // new row map.
            if (StringUtils.isNotEmpty(dynrowno)) {
                rowList = dyMap.get(dynrowno);
                if (rowList == null) {
                    rowList = new ArrayList<>();
                }

                //是否找到
                boolean find = false;
                for (Map<String, String> row : rowList) {
                    for (Map.Entry<String, String> entry : row.entrySet()) {
                        // Putting into row while iterating over its entrySet is only safe because
                        // the loop breaks right after. The outer loop keeps going, though, so a
                        // cell can be added to more than one matching row.
                        if (DeclareCellKeyService.isSameRow(entry.getKey(), cellKey)) {
                            row.put(cellKey, cellValue);
                            find = true;
                            break;
                        }
                    }
                }

                if (!find) {
                    Map<String, String> newRow = new HashMap<>();
                    newRow.put(cellKey, cellValue);
                    rowList.add(newRow);
                }
                // Putting the list back is needed only when it was created just now; for an
                // existing list the put replaces it with itself.
                dyMap.put(dynrowno, rowList);
            }
        }

        // Each template dynamic row takes its grouped rows by row number; a row with no stored
        // cells gets a null list.
        for (DynamicRowModel dyn : dynamicRowModelList) {
            dyn.setRowList(dyMap.get(dyn.getDynRowNo()));
        }

        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        //主表数据
        responseModel.setData(data);
        //动态行数据
        responseModel.setDynRowList(dynamicRowModelList);
        //参数数据
        responseModel.setParamMap(declareModel.getBusinessMap());
        //数据来源
        responseModel.setDataSource(dataSource);
        //手动释放当前对象
        detailRows = null;

        return responseModel;
    }

    /**
     * 数据初始公式取数
     *
     * @param declareModel   数据模型
     * @param formulas       生成表单初始种所有字段配置的公式等
     * @param dynRowList     动态行数据
     * @param typeMap        单据体字段属性【类型，格式，长度】
     * @return
     */
    public static DeclareResponseModel refreshData(DeclareRequestModel declareModel, FormulaCollectionVo formulas, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        // Unlike queryData, this never reads stored cells. Values come from formulas, taxpayer
        // info and any pre-data, then are formatted for display.
        final DeclareResponseModel responseModel = new DeclareResponseModel();
        if (null == declareModel) {
            return responseModel;
        }
        Long id = declareModel.getId();
        Map<String, String> data = new HashMap<>();
        Long templateId = declareModel.getTemplateId();
        Map<String, String> metaMap = declareModel.getMetaDataMap();
        Map<String, String> businessMap = declareModel.getBusinessMap();
        Map<String, Object> paramMap = new HashMap<>();
        Map<String, Object> ruleParamMap = declareModel.getRuleParamMap();
        if (declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0) {
        }
        // Parameters are layered by put order: business map, then report-type formula parameters,
        // then taxpayer info and dynamic-row data on the formula model's parameter map. A later
        // source overwrites an earlier one on a shared key.
        if (businessMap != null) {
            paramMap.putAll(businessMap);
        }

        DeclareReportService declareReportService = DeclareReportFactory.createHandler(declareModel.getTemplateType());
        if (declareReportService != null) {
            paramMap.putAll(declareReportService.getFormmulaParams());
        }
        // Taxpayer header values are built from the request's model, id, bill number, template
        // type, org and period. The same map later seeds the calculation data.
        Map<String, String> nsrxxMap = YbnsrService.createMutiCnDeclareMain(declareModel.getModelId(), String.valueOf(declareModel.getId()), declareModel.getBillNo(),
                declareModel.getTemplateType(), String.valueOf(declareModel.getOrgId()), declareModel.getSkssqq(), declareModel.getSkssqz(),
                true, declareModel.getExtendParams(), declareModel.getTemplateId());

        FormulaCalVo formulaModel = new FormulaCalVo(paramMap, ruleParamMap, nsrxxMap, metaMap, templateId, dynRowList);
        formulaModel.setMetaTypeMap(typeMap);

        formulaModel.getParamMap().putAll(nsrxxMap);

        if (CollectionUtils.isNotEmpty(dynRowList)) {
            //设置动态行参数
            Map<String, Object> dynMap = MultiDynamicRowService.getDynRowData(dynRowList);
            formulaModel.getParamMap().putAll(dynMap);
        }

        //若存在历史数据，先取历史数据
        Map<String, String> preDataMap = declareModel.getPreData();
        // Pre-data values are put into the formula data and their formulas are dropped from the
        // collection. The collection is changed in place, so the calculation keeps those values
        // instead of recomputing them.
        if (preDataMap != null && !preDataMap.isEmpty()) {
            //放入历史数据
            formulaModel.getDataMap().putAll(preDataMap);

            //清除历史数据所对应的公式
            formulas = removeFormulaByPreData(formulas, preDataMap);
        }

        //设置公式集
        formulaModel.setFormulas(formulas);

        long t1 = System.currentTimeMillis();
        logger.info("开始调用公式服务计算----");
        // Seed values for the calculation: taxpayer info first, then pre-data, which overrides it
        // on shared keys.
        final Map<String, String> dataMap = new ConcurrentHashMap<>();
        CalFormulaContext calFormulaContext = new CalFormulaContext();
        //纳税人信息放入全局map
        dataMap.putAll(nsrxxMap);
        //放入历史数据
        if (preDataMap != null && !preDataMap.isEmpty()) {
            dataMap.putAll(preDataMap);
        }
        // initCal receives the plain, rule and m formulas. Only the map it returns reaches the
        // response data; dataMap itself is not copied into data.
        Map<String, String> calMap = calFormulaContext.initCal(formulaModel, dataMap, formulas.getFormulas(), formulas.getRformulas(), formulas.getMformulas());
        long t2 = System.currentTimeMillis();
        logger.info("调用公式服务计算耗时：{}", t2 - t1);
        data.putAll(calMap);

        //转化为显示数据
        data = changeToShow(data, formulas.getCelltypeFormulas(), typeMap);
        //申报表Id
        responseModel.setId(id);
        //模板id
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        // 动态行list
        responseModel.setDynRowList(dynRowList);
        return responseModel;
    }

    /**
     * 清除历史数据所对应的公式--防止重写本不该重写的项目数据
     *
     * @param allFormulas
     * @param preData
     * @return
     */
    private static FormulaCollectionVo removeFormulaByPreData(FormulaCollectionVo allFormulas, Map<String, String> preData) {

        // The four formula maps are taken from the collection and edited in place. The setters
        // then store the same maps back, so the caller's collection changes too.
        if (preData == null || preData.isEmpty()) {
            return allFormulas;
        }

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, String> ruleFormulasMap = allFormulas.getRformulas();
        Map<String, String> mFormulasMap = allFormulas.getMformulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();

        // Each pre-data key is removed from the plain, rule, m and q formula maps alike, so no
        // kind of formula can overwrite that cell.
        for (String key : preData.keySet()) {
            formulaVoMap.remove(key);
            ruleFormulasMap.remove(key);
            mFormulasMap.remove(key);
            qformulasMap.remove(key);
        }

        allFormulas.setFormulas(formulaVoMap);
        allFormulas.setRformulas(ruleFormulasMap);
        allFormulas.setMformulas(mFormulasMap);
        allFormulas.setQformulas(qformulasMap);
        return allFormulas;
    }

    /**
     * calExec级联计算方法
     *
     * @param responseModel 当前申报表数据
     * @param requestModel  请求数据
     * @param variableKeys  关联项目
     * @param currentMap    页面最新数据
     * @param typeMap       度量类型
     * @return
     */
    public static Map<String, String> changeData(DeclareResponseModel responseModel, DeclareRequestModel requestModel,
                                                 Map<String, String> variableKeys, Map<String, String> currentMap,
                                                 Map<String, EntityField> typeMap) {

        // Cascade recalculation after page edits. The page map, business map and parameters are
        // merged and handed to linkageCal together with the changed keys.
        Map<String, String> resultMap = new HashMap<>();
        logger.info("开始进行calExec计算(含级联).....");
        long time = System.currentTimeMillis();
        Map<String, String> dataMap = new HashedMap();
        // The business map, when there is one, and the current page data are merged.
        if (requestModel.getBusinessMap() != null) {
            dataMap.putAll(requestModel.getBusinessMap());
        }
        // The page map is put after the business map, so page values win on any shared key.
        dataMap.putAll(currentMap);

        FormulaCalVo formulaCalVo = new FormulaCalVo();
        // The parameter map is a separate copy of dataMap. Parameters added later do not enter
        // dataMap, and the row-number values added below go only into dataMap.
        Map<String, Object> dataMapObj = new HashedMap(dataMap);
        formulaCalVo.setParamMap(dataMapObj);
        formulaCalVo.setDataMap(dataMap);

        //系统内置参数放入
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(requestModel.getTemplateType());
        if (declareReportService != null) {
            formulaCalVo.getParamMap().putAll(declareReportService.getFormmulaParams());
        }

        formulaCalVo.setBusinessParam(requestModel.getRuleParamMap());

        FormulaCollectionVo allFormulas = responseModel.getAllFormulas();

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        // 当动态行公式为级联公式时 进行重新赋值，去除P[]
        Map<String, String> dynamicChangeData = dynamicChangeData(currentMap, variableKeys, formulaVoMap);
        if (!dynamicChangeData.isEmpty()) {
            formulaCalVo.getParamMap().putAll(dynamicChangeData);
        }


        Map<String, String> cformulasMap = allFormulas.getCformulas();
        Map<String, String> rformulaMap = allFormulas.getRformulas();

        /**
         * 填入行列配置的rownumber/seqno公式结果
         */
        for (Map.Entry entry : cformulasMap.entrySet()) {
            // For column formulas whose key ends in rownumber, seqno or cjrxh, the stored text
            // itself becomes the cell value in dataMap. Other column formulas are not applied
            // here.
            if (entry.getKey().toString().endsWith("rownumber") || entry.getKey().toString().endsWith("seqno") || entry.getKey().toString().endsWith("cjrxh")) {
                dataMap.put(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        formulaCalVo.setMetaTypeMap(typeMap);

        // linkageCal gets the changed keys, merged data, parameters with their type map, and the
        // plain and rule formulas. Its result is returned unchanged.
        resultMap = new CalFormulaContext().linkageCal(variableKeys, dataMap, formulaCalVo, formulaVoMap, rformulaMap);

        logger.info("结束calExec计算时间:" + (System.currentTimeMillis() - time));
        return resultMap;
    }

    /**
     * Builds extra parameters for dynamic-row cells. A key with three '#' parts and an integer
     * middle part, such as r1#2#c3, whose formula contains {P[, is copied from currentMap under
     * r1_r1#2#c3. Other key shapes are skipped. A missing page value gives a null entry.
     */
    private static Map<String, String> dynamicChangeData(Map<String, String> currentMap,
                                                         Map<String, String> variableKeys,
                                                         Map<String, FormulaVo> formulaVoMap) {
        Map<String, String> resultMap = new HashMap<>();
        if (variableKeys != null) {
            for (Map.Entry<String, String> entry : variableKeys.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                boolean isDyn = true;
                String[] splits = k.split("#");
                if (splits.length == 3) {
                    try {
                        Integer.parseInt(splits[1]);
                    } catch (Exception e) {
                        isDyn = false;
                    }
                    if (isDyn) {
                        FormulaVo formulaVo = formulaVoMap.get(k);
                        String newKey = splits[0] + "_" + k;
                        if (formulaVo != null && formulaVo.getFormula() != null && formulaVo.getFormula().contains("{P[")) {
                            String dynValue = currentMap.get(k);
                            resultMap.put(newKey, dynValue);
                        }
                    }

                }

            }
        }
        return resultMap;
    }


    /**
     * 获取字段类型pojo
     *
     * @param modeId
     * @return
     */
    @Deprecated
    public static Map<String, MultiEntityField> getAllFieldTypeToShow(Long modeId) {

        // Each call loads from tpo_col_member again. The result is written to the cache under the
        // model-level key.
        String cacheKey = String.format(MODEL_FIELD_TYPE, modeId);
        Map<String, MultiEntityField> result = null;
        if (result != null) {
            return result;
        }
        //查询字段类型
        QFilter qFilter = new QFilter("model", "=", modeId);

        // Each column member of the model becomes one MultiEntityField keyed by member number.
        // minlength is loaded but not copied onto the field.
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load(
                "tpo_col_member",
                "name,number, datatype, defaultvalue, format, minlength, maxlength",
                qFilter.toArray());

        // A model with no column members yields an empty map, and nothing is cached.
        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }

        result = new HashMap<>(fieldTypes.length);
        for (DynamicObject member : fieldTypes) {
            MultiEntityField entityField = new MultiEntityField();
            entityField.setFieldType(member.getString("datatype"));
            entityField.setDefaultValue(member.getString("defaultvalue"));
            entityField.setFormat(member.getString("format"));
            entityField.setMaxLength(member.getInt("maxlength"));
            entityField.setFieldName(member.getString("name"));

            // If two members share a number, the one loaded later replaces the earlier.
            result.put(member.getString("number"), entityField);
        }
        if (result != null) {
            CacheUtils.put(cacheKey, result);
        }

        fieldTypes = null;

        return result;
    }

    /**
     * Dates are truncated to the day, so times of day do not affect the match. With no entry rows
     * this returns null, and with none overlapping it returns an empty collection; the caller
     * treats both the same way.
     */
    private static DynamicObjectCollection filterEffective(DynamicObject obj, Date startDate, Date endDate) {
        if (startDate == null) {
            return null;
        }

        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        if (entries.size() == 0) {
            return null;
        }
        DynamicObjectCollection newEntries = new DynamicObjectCollection();
        for (DynamicObject entry : entries) {
            Date beginTime = DateUtils.trunc(entry.getDate("startdate"), "yyyy-MM-dd");
            Date endTime = DateUtils.trunc(entry.getDate("enddate"), "yyyy-MM-dd");
            // checkTimeRepeat tells whether two periods do not overlap, so the entries whose date
            // range overlaps the requested period are the ones kept. A null start date returns
            // null, which leads the caller to the member's default format.
            if (!DateUtils.checkTimeRepeat(beginTime, endTime, startDate, endDate)) {
                newEntries.add(entry);
            }
        }
        return newEntries;
    }


    /***
     * 数据取数处式化,结合模型配置字段+最新修改配置特殊公式配置MAP
     * @param modeId
     * @param templateId
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShow(Long modeId, Long templateId, List<DynamicRowModel> dynList) {
        // The template's modify time is read only to version the cache key. The template row must
        // exist, because its result is read without a null check.
        QFilter templateFilter = new QFilter("id", "=", templateId);
        DynamicObject obj = QueryServiceHelper.queryOne("tpo_template", "modifytime", new QFilter[]{templateFilter});
        String cacheKey = String.format(TEMPLATE_FIELD_TYPE, modeId, templateId, obj.get("modifytime") == null ? "" : ((Date) obj.get("modifytime")).getTime());
        Map<String, EntityField> result = null;
        QFilter qFilter = new QFilter("model", "=", modeId);

        // Column definitions come from the model's column members; members with a blank number are
        // skipped.
        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member",
                "number, datatype, defaultvalue,format, minlength, maxlength",
                qFilter.toArray());

        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
        for (DynamicObject member : fieldTypes) {
            if (!StringUtil.isBlank(member.getString("number"))) {
                EntityField entityField = new EntityField();
                entityField.setFieldType(member.getString("datatype"));
                entityField.setDefaultValue(member.getString("defaultvalue"));
                entityField.setFormatStr(member.getString("format"));
                entityField.setMaxLength(member.getInt("maxlength"));
                colEntityFields.put(member.getString("number"), entityField);
            }
        }
        //取出模板+项目的字段数据配置
        Map<String, DynamicObject> reportItems = MultiDiTemplateHelper.getReportItemsByTemplate(templateId.toString());
        // Report item keys without '#' are not cells and get no type. A cell whose column member
        // has no definition is also left out.
        result = new HashMap<>(reportItems.size());
        for (String cellKey : reportItems.keySet()) {
            if (!cellKey.contains("#")) {
                continue;
            }
            // The column part of the cell key selects the shared column definition for that cell.
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField field = colEntityFields.get(cellKeyVo.getColMember());
            if (field == null) {
                continue;
            }
            // Each cell gets its own copy of the column's type, with its own key.
            field = JsonUtil.fromJson(JsonUtil.toJson(field), EntityField.class);
            field.setFieldId(cellKey);
            result.put(cellKey, field);
        }
        // Template format rules are applied last and replace a cell's column-derived type as a
        // whole, not field by field. A rule whose JSON fails to parse is logged and skipped, so
        // the cell keeps its column-derived type.
        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleByTemplate(templateId);
        if (dataFormatRules != null && dataFormatRules.size() > 0) {
            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }

        if (result != null) {
            CacheUtils.put(cacheKey, result);
        }
        // With dynamic rows, getAllFieldsType adds per-row keys to this same map object before it
        // is returned.
        if (CollectionUtils.isNotEmpty(dynList)) {
            return getAllFieldsType(result, dynList);
        }
        fieldTypes = null;
        reportItems = null;
        return result;

    }


    /***
     * 数据取数处式化,结合模型配置字段+最新修改配置特殊公式配置MAP
     * @param modeId
     * @param templateId
     * @return
     */
    public static Map<String, EntityField> getFieldsTypeToShowByVersion(Long modeId,
                                                                        Long templateId, List<DynamicRowModel> dynList, Date startDate,
                                                                        Date endDate) {
        // Works like getFieldsTypeToShow, except that a column's format and max length may come
        // from a dated entry row whose range overlaps startDate to endDate.
        QFilter templateFilter = new QFilter("id", "=", templateId);
        DynamicObject obj = QueryServiceHelper.queryOne("tpo_template", "modifytime", new QFilter[]{templateFilter});
        String cacheKey = String.format(TEMPLATE_FIELD_TYPE, modeId, templateId, obj.get("modifytime") == null ? "" : ((Date) obj.get("modifytime")).getTime());
        Map<String, EntityField> result = null;
        QFilter qFilter = new QFilter("model", "=", modeId);

        DynamicObject[] fieldTypes = BusinessDataServiceHelper.load("tpo_col_member",
                MultiDiConstant.TPO_ROW_MEMBER_QUERY_FIELDS,
                qFilter.toArray());

        if (fieldTypes == null || fieldTypes.length == 0) {
            return new HashMap<>(1);
        }
        Map<String, EntityField> colEntityFields = new HashMap<>(fieldTypes.length);
        for (DynamicObject member : fieldTypes) {
            if (!StringUtil.isBlank(member.getString("number"))) {
                EntityField entityField = new EntityField();
                entityField.setFieldType(member.getString("datatype"));
                entityField.setDefaultValue(member.getString("defaultvalue"));
                //获取符合要求的行
                DynamicObjectCollection fitEntries = MultiDataService.filterEffective(member, startDate, endDate);
                // When several entry rows overlap the period, the first in collection order
                // supplies entryformat and entrymaxlength. With none, the member's own format and
                // maxlength apply.
                if (fitEntries != null && fitEntries.size() > 0) {
                    DynamicObject entry = fitEntries.get(0);
                    entityField.setFormatStr(entry.getString("entryformat"));
                    entityField.setMaxLength(entry.getInt("entrymaxlength"));
                } else {
                    entityField.setFormatStr(member.getString("format"));
                    entityField.setMaxLength(member.getInt("maxlength"));
                }
                colEntityFields.put(member.getString("number"), entityField);
            }
        }
        //取出模板+项目的字段数据配置
        Map<String, DynamicObject> reportItems = MultiDiTemplateHelper.getReportItemsByTemplate(templateId.toString());
        result = new HashMap<>(reportItems.size());
        for (String cellKey : reportItems.keySet()) {
            if (!cellKey.contains("#")) {
                continue;
            }
            DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
            EntityField field = colEntityFields.get(cellKeyVo.getColMember());
            if (field == null) {
                continue;
            }
            field = JsonUtil.fromJson(JsonUtil.toJson(field), EntityField.class);
            field.setFieldId(cellKey);
            result.put(cellKey, field);
        }
        // As in getFieldsTypeToShow, template format rules then replace the period-specific column
        // types for their keys as a whole.
        Map<String, String> dataFormatRules = MultiDiBusinessRuleHelper.getDataFormatRuleByTemplate(templateId);
        if (dataFormatRules != null && dataFormatRules.size() > 0) {
            for (Map.Entry<String, String> dataFormatRule : dataFormatRules.entrySet()) {
                String key = dataFormatRule.getKey();
                String formula = dataFormatRule.getValue();
                try {
                    EntityField entityField = JsonUtil.fromJson(formula, EntityField.class);
                    result.put(key, entityField);
                } catch (Exception e) {
                    logger.error(e);
                    logger.error("{}:{}公式配置错误!", key, formula);
                }
            }
        }

        if (result != null) {
            CacheUtils.put(cacheKey, result);
        }
        if (CollectionUtils.isNotEmpty(dynList)) {
            return getAllFieldsType(result, dynList);
        }
        fieldTypes = null;
        reportItems = null;
        return result;

    }

    /***
     * 获取全行数据字段类型
     * @param typeMap
     * @param dynList
     * @return
     */
    public static Map<String, EntityField> getAllFieldsType(Map<String, EntityField> typeMap, List<DynamicRowModel> dynList) {
        // A null typeMap gives a new empty map. Otherwise the given map is returned, extended in
        // place when dynamic rows have stored rows.
        if (typeMap == null) {
            return new HashMap<>(0);
        }
        if (dynList == null || dynList.size() == 0 || typeMap.isEmpty()) {
            return typeMap;
        }
        Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
        // Each typed key that matches a dynamic row with n stored rows gets n extra keys, one per
        // row index 1 to n, all sharing the same EntityField object. New keys are collected
        // separately and added after the loop, because putting into typeMap while iterating its
        // entrySet would throw ConcurrentModificationException.
        for (Map.Entry entry : typeMap.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String key = entry.getKey().toString();
            DynamicRowModel dyn = DeclareCellKeyService.matchDynamicRow(dynList, key);
            if (dyn != null && dyn.getRowList() != null && dyn.getRowList().size() > 0) {
                for (int i = 0; i < dyn.getRowList().size(); i++) {
                    String newKey = DeclareCellKeyService.newCellKeyByRowIndex(key, i + 1);
                    addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
                }
            }
        }
        if (addedMetaTypeMap != null) {
            typeMap.putAll(addedMetaTypeMap);
        }
        return typeMap;
    }

    /**
     * 获取行列成员对应关系
     *
     * @param modeId
     * @param entry
     */
    public static Map<String, Long> getRowColMember(Long modeId, String entry) {
        // Only tpo_row_member and tpo_col_member are accepted; any other name, or a null model id,
        // gives null. entry must not be null.
        if (modeId == null || !(entry.equals(
                "tpo_row_member") || entry.equals("tpo_col_member"))) {
            return null;
        }

        QFilter qFilter = new QFilter("model", "=", modeId);
        DynamicObject[] cols = BusinessDataServiceHelper.load(entry,
                "number, id", qFilter.toArray());

        Map<String, Long> result = new HashMap<>();
        // Maps member number to id, which saveTaxDeclareData uses to fill a detail row's row and
        // column. Empty numbers are skipped, and a repeated number keeps the last id.
        for (DynamicObject member : cols) {
            if (StringUtils.isEmpty(member.getString("number"))) {
                continue;
            }
            result.put(member.getString("number"), member.getLong("id"));
        }

        return result;
    }

    /**
     * 对取数结果按配置的字段属性格式化展示，例如千分位、会计等。
     */
    public static Map<String, String> changeToShow(Map<String, String> srcMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        if (srcMap == null) {
            return null;
        }
        //常规格式化
        if (typeMap != null) {
            // Only existing keys are rewritten and none are added, so the map's structure stays
            // unchanged during iteration.
            for (Map.Entry<String, String> entry : srcMap.entrySet()) {
                String key = entry.getKey();
                if (StringUtil.isEmpty(key)) {
                    continue;
                }
                String value = entry.getValue();
                //type*format*maxlength
                value = DataFormatUtils.dataFormatByFieldType(entry.getValue(),
                        typeMap.get(key));
                srcMap.put(entry.getKey(), value);
            }
        }

        return srcMap;
    }


    /**
     * 校验
     *
     * @param argsMap 校验参数
     * @param celltypeFormulas
     * @param typeMap
     * @return 返回错误
     */
    @Deprecated
    public static String checkData(Map<String, Object> argsMap, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // Returns an empty string when the value passes or cannot be checked. Only cell keys with
        // exactly three '#' parts and a Text or Date type are checked. For example, a Text cell
        // a#b#c with max length 10 and a 12-character value yields the length message.
        String msg = "";
        if (argsMap == null) {
            return msg;
        }
        String cell = (String) argsMap.get("cellKey");
        String[] array = null;
        if (null != cell) {
            array = cell.split("#");
        }
        if (null == array || array.length != 3) {
            return msg;
        }
        EntityField entityField = typeMap.get(cell);
        if (entityField != null) {
            String fieldType = entityField.getFieldType();
            if ("Text".equals(fieldType)) {
                // 长度校验
                if (entityField.getMaxLength() > 0) {
                    msg = checkLength(argsMap, entityField);
                }
            } else if ("Date".equals(fieldType)) {
                msg = checkDateFormat(argsMap);
            }
        }
        return msg;
    }

    /**
     * The length is counted in Java chars. The value in argsMap must be a non-null String.
     */
    private static String checkLength(Map<String, Object> argsMap, EntityField entityField) {
        String value = (String) argsMap.get("value");
        int maxLength = entityField.getMaxLength();
        int currentLength = value.length();
        if (currentLength > maxLength) {
            // The message names the key from argsMap, not the cell key, together with the allowed
            // maximum.
            String msg = String.format(ResManager.loadKDString("“%1$s”不得超过%2$s字符", "MultiDataService_0", "taxc-tpo", new Object[0]), argsMap.get("key"), maxLength);
            return msg;
        }
        return "";
    }

    /**
     * An empty value passes. A value containing '-' is parsed as yyyy-MM-dd, and any other value
     * with the Chinese day pattern.
     */
    private static String checkDateFormat(Map<String, Object> argsMap) {
        String value = (String) argsMap.get("value");
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        // New formatters are created per call because SimpleDateFormat instances are not
        // thread-safe and must not be shared between concurrent requests.
        SimpleDateFormat barDf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat chineseDf = new SimpleDateFormat(DateUtils.YYYYMMDD_CHINESE);
        try {
            if (value.contains("-")) {
                barDf.parse(value);
            } else {
                chineseDf.parse(value);
            }
            return "";
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:yyyy-MM-dd", "MultiDataService_1", "taxc-tpo", new Object[0]), value);
            return msg;
        }

    }


    /**
     * 保存tax申报表
     *
     * @param saveDataDto 保存参数
     * @return
     */
    public static BaseResult saveTaxDeclareData(TaxDeclareSaveDataDto saveDataDto) {
        BaseResult result = new BaseResult();

        Long modelId = saveDataDto.getModelId();
        long orgId = saveDataDto.getOrgId();
        String skssqq = saveDataDto.getSkssqq();
        String skssqz = saveDataDto.getSkssqz();
        Long sbbId = saveDataDto.getSbbId();
        Map<String, String> updateMap = saveDataDto.getUpdateMap();
        Map<String, String> currMap = saveDataDto.getCurrMap();
        Map<String, String> remarkMap = saveDataDto.getRemarkMap();
        Map<String, EntityField> typeMap = saveDataDto.getTypeMap();
        Map<String, String> updateNsrxxMap = saveDataDto.getUpdateNsrxxMap();
        Boolean isRefresh = saveDataDto.getRefresh();

        //获取表名
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
        //主表
        String mainTable = declareTable.getMainTable();
        //从表
        String detailTable = declareTable.getDetalTable();
        // A null type map becomes empty, so later lookups return null instead of throwing.
        if (typeMap == null) {
            typeMap = new HashMap<>(1);
        }
        String templateType = saveDataDto.getTemplateType();
        //页面修改的map
        Map<String, String> newMaps = saveDataDto.getNewMaps();
        if (newMaps == null) {
            newMaps = new HashMap<>(10);
        }
        // newMaps collects everything to persist: page edits, then updateMap, then non-blank
        // taxpayer fields keyed mainTable#field. A later source wins on a shared key, and blank
        // taxpayer values never clear a stored field.
        if (updateMap != null) {
            newMaps.putAll(updateMap);
        }
        if (updateNsrxxMap != null) {
            for (Map.Entry<String, String> entry : updateNsrxxMap.entrySet()) {
                if (StringUtil.isNotBlank(entry.getValue())) {
                    newMaps.put(mainTable + "#" + entry.getKey(), entry.getValue());
                }
            }
        }
        // When there is nothing to save, the current map is returned as OK without touching the
        // database or taking the lock.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(newMaps)) {
            result.setData(currMap);
            result.setCode(BaseResult.OK);
            return result;
        }
        // resultMap is what the caller gets back: calculated values overlaid with the edits. Cells
        // deleted below are also removed from it.
        Map<String, String> resultMap = new HashMap<>(currMap.size());
        resultMap.putAll(currMap);//公式计算后的值
        if (newMaps != null) {
            resultMap.putAll(newMaps);
        }
        Map<String, Long> rowMember = getRowColMember(modelId, "tpo_row_member");
        Map<String, Long> colMember = getRowColMember(modelId, "tpo_col_member");

        QFilter sbbidFilter = new QFilter("entryid", "=", sbbId);
        //新增sbbid至扩展参数，用于保存动态属性
        if (saveDataDto.getExtendParams() != null) {
            saveDataDto.getExtendParams().put("sbbid", sbbId);
        }
        boolean createNew = false;

        DLock lock = null;
        //新增操作加锁-----------
        if ("add".equals(saveDataDto.getCustomEvent())) {
            if (StringUtil.isEmpty(saveDataDto.getUniKey())) {
                throw new KDBizException("uniKey is null!");
            }
            lock = DLock.create(saveDataDto.getUniKey());
            boolean getLock = lock.tryLock();
            if (!getLock) {
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("没有拿到锁！", "MultiDataService_2", "taxc-tpo", new Object[0]));
                return result;
            }
        }
        DynamicObject mainObj = null;
        try {
            //查询申报表主表
            mainObj = YbnsrService.queryMultiDeclareMain(mainTable, orgId, templateType, skssqq, skssqz, saveDataDto.getExtendParams());

            if (mainObj != null && "add".equals(saveDataDto.getCustomEvent())) {
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("新增操作时当前主表数据不为空！", "MultiDataService_3", "taxc-tpo", new Object[0]));
                return result;
            }

            //申报表主表不存在，先建立数据
            DataEntityPropertyCollection propertyCollection = null;

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainTable);
            propertyCollection = mainEntityType.getProperties();

            // A new main record takes sbbId as its id. For the TSCOO1 main table it also gets the
            // org's tax office id, or 0 when the org has no tax main data.
            if (mainObj == null) {
                mainObj = new DynamicObject(mainEntityType);
                mainObj.set("id", sbbId);
                mainObj.set("templatetype", templateType);

                DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
                if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(mainTable)) {
                    mainObj.set("taxauthority", taxMain != null ? taxMain.get("taxoffice.id") : 0L);
                    mainObj.set("versiontype", "zcsb");
                }
                createNew = true;
            }
            //查询申报表明细表
            DynamicObjectCollection coll = QueryServiceHelper.query(detailTable, "cellnumber, value", new QFilter[]{sbbidFilter});
            //需要移除的行项目list
            List<String> deleteList = new ArrayList<>(1);

            //准备数据
            //过滤newMaps减少循环数据
            if (newMaps == null) {
                newMaps = new HashMap<>(currMap.size());
                for (Map.Entry entry : currMap.entrySet()) {
                    if (entry.getKey().toString().startsWith(mainTable + "#")) {
                        newMaps.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
            }

            // Keys are copied first so newMaps can change inside the loop. Afterwards only cell
            // keys remain: keys without '#' are dropped, and main-table keys are dropped after
            // being copied onto mainObj where allowed.
            List<String> keys = new ArrayList<>(newMaps.keySet());
            for (String key : keys) {
                //非单元格数据项移除
                if (!key.contains("#")) {
                    newMaps.remove(key);
                    continue;
                }
                //主表数据项单独设值
                if (key.startsWith(mainTable + "#")) {
                    //主表字段
                    String[] keySplit = key.split("#");
                    String property = keySplit[keySplit.length - 1];
                    // On an edit save, excluded properties are dropped without being set. A new
                    // record accepts every property.
                    if (createNew || !editSaveExcludeFields.contains(property)) {
                        String propertyType = "";
                        // A property that is absent from the metadata, or that has no property
                        // type, is dropped without being set.
                        if (propertyCollection == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        if (propertyCollection.get(property) == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        if (propertyCollection.get(property).getPropertyType() == null) {
                            newMaps.remove(key);
                            continue;
                        }
                        try {
                            propertyType = propertyCollection.get(property).getPropertyType().getName();
                        } catch (Exception e) {
                            logger.error("元数据不存在此属性!" + e);
                        }
                        Object value = newMaps.remove(key);
                        if (propertyType == null || value == null) {
                            continue;
                        }
                        // Date values use the day-only or timestamp pattern unless typeMap gives a
                        // format for the key. A failed parse is logged, and the raw string is set
                        // as it is.
                        if (propertyType.equals("java.util.Date")) {
                            try {
                                //申报日期/申报期起止日期
                                String dateFormat = SHORT_TIME.contains(keySplit[1]) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                                if (typeMap != null && typeMap.get(key) != null
                                        && StringUtil.isNotEmpty(typeMap.get(key).getFormatStr())) {
                                    dateFormat = typeMap.get(key).getFormatStr();
                                }
                                value = DateUtils.stringToDate(value.toString(), dateFormat);
                            } catch (Exception e) {
                                logger.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        // long and reference properties take the value as a numeric id. A failed
                        // conversion is logged, and the string is set unchanged.
                        if (propertyType.equals("long")) {
                            try {
                                value = Long.valueOf(value.toString());
                            } catch (Exception e) {
                                logger.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }
                        if (propertyType.equals("kd.bos.dataentity.entity.DynamicObject")) {
                            try {
                                value = Long.valueOf(value.toString());
                            } catch (Exception e) {
                                logger.error("{}: 格式转换失败！ {}", value, e);
                            }
                        }

                        mainObj.set(property, value);
                    }
                    newMaps.remove(key);
                    continue;
                }

            }

            // Stored cells are compared with newMaps. An unchanged value drops the cell from
            // newMaps. A stored cell missing from newMaps is deleted and dropped from resultMap.
            // Every key still in newMaps is then queued for delete as well, so a changed cell is
            // deleted and inserted again. For example, stored A=1, B=2, C=3 and new A=1, B=5, D=7
            // give deletes C, B, D and inserts B, D.
            if (coll != null) {

                for (DynamicObject obj : coll) {
                    String number = obj.getString("cellnumber");
                    String value = obj.getString("value");
                    //值未变化的单元格无需重新保存
                    if (newMaps.get(number) != null && newMaps.get(number).equals(value)) {
                        newMaps.remove(number);
                    } else {
                        //将取不到值的单元格添加到删除list中，删除明细表中对应数据
                        if (!newMaps.containsKey(number)) {
                            deleteList.add(number);
                            //从返回数据中移除
                            resultMap.remove(number);
                        }
                    }
                }
                deleteList.addAll(newMaps.keySet());
            }

            coll = null;

            List<DynamicObject> newDetails = new ArrayList<>(newMaps.size());
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(detailTable);

            for (Map.Entry entry : newMaps.entrySet()) {
                String key = entry.getKey().toString();
                //添加明细表对象
                DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(key);
                String row = cellKeyVo.getRowMember();
                String col = cellKeyVo.getColMember();
                //判断是否为带行索引的单元格
                int index = cellKeyVo.getIndex();

                DynamicObject obj = new DynamicObject(entityType);
                obj.set("id", UUID.randomUUID());

                obj.set("entryid", sbbId);

                // Row and column ids are set only when the member number exists in the model.
                if (rowMember.get(row) != null) {
                    obj.set("row", rowMember.get(row));
                }

                if (colMember.get(col) != null) {
                    obj.set("column", colMember.get(col));
                }

                obj.set("cellnumber", key);
                // valuetype is the cell's field type from typeMap, or empty when the cell has
                // none.
                String fieldType = "";
                EntityField field = typeMap.get(key);
                if (field != null && !StringUtils.isEmpty(field.getFieldType())) {
                    fieldType = field.getFieldType();
                }
                obj.set("valuetype", fieldType);
                obj.set("value", entry.getValue());
                // A non-zero index marks a dynamic-row cell. For example, row member r1 with index
                // 2 gets dynrowno r1#1 and index 2, which queryData uses to group and order it.
                if (index != 0) {
                    //处理动态行
                    obj.set("dynrowno", row + "#1");
                    obj.set("index", index);
                }
                newDetails.add(obj);
            }

            // The main record, the deletes and the inserts share one new transaction. Any
            // exception marks it for rollback and returns FAIL, and close in finally ends it on
            // every path.
            TXHandle h = TX.requiresNew();
            try {
                SaveServiceHelper.save(new DynamicObject[]{mainObj});
                // deleteList holds every key left in newMaps, so it is empty only when there are
                // no cells to insert; the inserts therefore run inside this branch, after the
                // deletes.
                if (deleteList.size() > 0) {
                    // Deletes go in batches of at most 900 cell numbers per IN filter; for
                    // example, 2000 cells give three deletes of 900, 900 and 200.
                    List<List<String>> deleteBatches = Lists.partition(deleteList, 900);
                    deleteBatches.forEach(numberBatch -> {
                        QFilter numberFilter = new QFilter("cellnumber", "in", numberBatch);
                        DeleteServiceHelper.delete(detailTable, new QFilter[]{sbbidFilter, numberFilter});
                    });
                    SaveServiceHelper.save(newDetails.toArray(new DynamicObject[0]));
                }
                //如果是收益纳税调整,则发mq
                if (MultiTableEnum.TSD001.getDeclareMainTable().equals(mainTable)) {
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(
                            mainObj.getPkValue(), mainTable);
                    AccrualMQSender.sendMQ(object);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("taxc-DeferPayRptPlugin pay fail:", e.getMessage());
                result.setCode(BaseResult.FAIL);
                result.setMessage(ResManager.loadKDString("数据库保存异常，已回滚！", "MultiDataService_4", "taxc-tpo", new Object[0]));
                return result;
            } finally {
                h.close();
            }
        } catch (Exception e) {
            logger.error(e);
            result.setCode(BaseResult.FAIL);
            result.setMessage(ResManager.loadKDString("保存异常！", "MultiDataService_5", "taxc-tpo", new Object[0]));
            return result;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

        //记录单元格修改历史
        try {
            // The history write runs outside the save transaction and after the lock is released.
            // A failure here is logged and does not affect the returned OK.
            updateHisData(sbbId, updateMap, currMap, typeMap, remarkMap, isRefresh);
        } catch (Exception e) {
            logger.error("edit history data update fail!", e);
        }

        // The returned data is resultMap as built in memory, not reread from the database.
        result.setData(resultMap);
        result.setCode(BaseResult.OK);
        rowMember = null;
        colMember = null;
        mainObj = null;
        return result;

    }

    /**
     * History rows are collected first and saved in one call. With refresh, recalculated cells are
     * recorded first and updateData is trimmed in place of cells already recorded, so
     * doConvertCellEditHis writes only the remaining edits.
     */
    private static void updateHisData(long sbbId, Map<String, String> updateData, Map<String, String> currMap, Map<String, EntityField> typeMap, Map<String, String> remarkMap, Boolean isRefresh) {

        if (typeMap == null) {
            typeMap = new HashMap<>(1);
        }
        ArrayList<DynamicObject> hisList = new ArrayList<DynamicObject>();
        // A null refresh flag counts as no refresh.
        if (Boolean.TRUE.equals(isRefresh)) {
            doConvertRecaleCellEditHis(String.valueOf(sbbId), currMap, typeMap, hisList, remarkMap, updateData);
        }
        doConvertCellEditHis(sbbId, updateData, currMap, typeMap, remarkMap, hisList);
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(hisList)) {
            DynamicObject[] arrInsertDobj = new DynamicObject[hisList.size()];
            arrInsertDobj = hisList.toArray(arrInsertDobj);
            SaveServiceHelper.save(arrInsertDobj);
        }
    }

    /**
     * Writes one history row per edited cell. The original value comes from currMap and the target
     * is the edited value formatted for its type. For Decimal cells, commas are removed from both
     * values; for example, 1,234.50 becomes 1234.50.
     */
    private static void doConvertCellEditHis(long sbbId, Map<String, String> updateData, Map<String, String> currMap, Map<String, EntityField> typeMap, Map<String, String> remarkMap, ArrayList<DynamicObject> hisList) {
        if (updateData == null || updateData.size() == 0) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        for (Map.Entry<String, String> entry : updateData.entrySet()) {
            DynamicObject dObj = new DynamicObject(mainEntityType);
            dObj.set("sbbid", sbbId);
            dObj.set("cellid", entry.getKey());
            dObj.set("modifytype", "2");
            // A cell missing from typeMap gives a null type to the formatter and skips the comma
            // removal.
            EntityField cellType = typeMap.get(entry.getKey());
            //格式化值
            String formatValue = DataFormatUtils.dataFormatByFieldType(entry.getValue(), cellType);
            if ((null != typeMap.get(entry.getKey())) && "Decimal".equals(cellType.getFieldType()) && StringUtils.isNotBlank(formatValue)) {
                formatValue = formatValue.replaceAll(",", "");
            }
            String originalvalue = null;
            if (null != currMap) {
                originalvalue = currMap.get(entry.getKey());
                if ((null != typeMap.get(entry.getKey())) && "Decimal".equals(cellType.getFieldType()) && StringUtils.isNotBlank(originalvalue)) {
                    originalvalue = originalvalue.replaceAll(",", "");
                }
            }
            dObj.set("originalvalue", originalvalue);
            dObj.set("targetvalue", formatValue);
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(entry.getKey()));
            }

            // The modifier and time are those of the current request at the moment the row is
            // built.
            RequestContext context = RequestContext.get();
            dObj.set("modifierfield", context.getUserId());
            dObj.set("modifydatefield", new Date());
            hisList.add(dObj);
        }
    }

    /**
     * Compares each cell's latest recorded target value with curData. A cell whose value differs,
     * including one absent from curData, gets a row from the recorded value to the current one. If
     * the cell is also in updateMap, the target comes from updateMap instead.
     */
    public static void doConvertRecaleCellEditHis(String sbbId, Map<String, String> curData, Map<String, EntityField> typeMap, List<DynamicObject> hisList, Map<String, String> remarkMap, Map<String, String> updateMap) {
        Map<String, String> cellEditHistoryMap = doQueryCellEditHistory(sbbId);
        // Values from history are never null, so equals is safe here. For example, history A=5,
        // B=7 with current A=5, B=9 gives changedCellMap B=7.
        Map<String, String> changedCellMap = cellEditHistoryMap.entrySet().stream().filter(k -> !k.getValue().equals(curData.get(k.getKey()))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));
        if (kd.bos.orm.util.CollectionUtils.isEmpty(changedCellMap)) {
            return;
        }
        for (Map.Entry<String, String> entry : changedCellMap.entrySet()) {
            DynamicObject dObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_declare_his"));
            dObj.set("sbbid", sbbId);
            dObj.set("cellid", entry.getKey());
            dObj.set("modifytype", "1");
            // The old value goes through TemplateUtils.dataFormatPreSave, while the target is
            // taken as it is apart from comma removal for Decimal cells.
            String originalvalue = TemplateUtils.dataFormatPreSave(entry.getValue(), typeMap.get(entry.getKey()));
            if ((null != typeMap.get(entry.getKey())) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType()) && StringUtils.isNotBlank(originalvalue)) {
                originalvalue = originalvalue.replaceAll(",", "");
            }
            String targetvalue = curData.get(entry.getKey());
            if (updateMap != null && updateMap.containsKey(entry.getKey())) {
                dObj.set("modifytype", "2");
                targetvalue = updateMap.get(entry.getKey());
            }
            if ((null != typeMap.get(entry.getKey())) && "Decimal".equals(typeMap.get(entry.getKey()).getFieldType()) && StringUtils.isNotBlank(targetvalue)) {
                targetvalue = targetvalue.replaceAll(",", "");
            }
            // Rows blank on both sides are skipped; for example, a cell last recorded as empty and
            // now absent from curData gets no row.
            if (StringUtil.isBlank(originalvalue) && StringUtil.isBlank(targetvalue)) {
                continue;
            }
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(entry.getKey()));
            }
            dObj.set("originalvalue", originalvalue);
            dObj.set("targetvalue", targetvalue);
            dObj.set("modifierfield", RequestContext.get().getUserId());
            dObj.set("modifydatefield", new Date());
            hisList.add(dObj);
        }
        // updateMap is trimmed in place to the edits not in changedCellMap, so
        // doConvertCellEditHis does not record them again. Cells skipped above as blank are
        // removed from it too.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(updateMap)) {
            Map<String, String> notRecorded = updateMap.entrySet().stream().filter(k -> !changedCellMap.containsKey(k.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));
            updateMap.clear();
            updateMap.putAll(notRecorded);
        }
    }

    /**
     * Loads every history row of one declaration in a single query and returns a map from cell id
     * to text. A declaration with no history gives an empty map, and cells without rows are absent
     * from the result.
     */
    private static Map<String, String> doQueryCellEditHistory(String sbbid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        DynamicObjectCollection changedCells = QueryServiceHelper.query("tctb_declare_his", "id,cellid,sbbid,targetvalue,remark,modifytype,originalvalue,modifierfield,modifydatefield", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if (kd.bos.orm.util.CollectionUtils.isEmpty(changedCells)) {
            return new HashMap<>();
        }
        // History rows are grouped by cell, and the row with the highest id gives each cell's
        // latest target value; a cleared cell's is empty.
        return changedCells.stream().collect(Collectors.groupingBy(c -> c.getString("cellid"))).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> Objects.toString(v.getValue().stream().max(Comparator.comparing(d -> d.getLong("id"))).orElseGet(() -> new DynamicObject(mainEntityType)).getString("targetvalue"), ""), (v1, v2) -> v1));
    }

    /**
     * 计算风险结果
     *
     * @param requestModel 申报入参
     * @param data         申报数据
     * @param formula      所配风险规则
     * @param typeMap
     * @return
     */
    public static List<Map<String, String>> calCheckFormulas(DeclareRequestModel requestModel, Map<String, String> data, Map<String, List<FormulaVo>> formula, Map<String, EntityField> typeMap) {
        // Delegates to CheckFormulaContext with the page data, the request's business map, the
        // rules and the types. Only timing is added here.
        long time = System.currentTimeMillis();
        List<Map<String, String>> list = new CheckFormulaContext().calCheckFormulas(data, requestModel.getBusinessMap(),
                formula, typeMap);
        logger.info("风险计算时间:" + (System.currentTimeMillis() - time));
        return list;
    }

    /**
     * 计算样式公式
     *
     * @param data
     * @param param
     * @param typeMap
     * @param dynRowList
     * @param formulaVos
     * @return
     */
    public static Map<String, String> calStyleFormulas(Map<String, String> data, Map param, Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, List<FormulaVo> formulaVos) {
        // Delegates to StyleFormulaContext with the data, parameters, types, dynamic rows and
        // style formulas, logging the time taken.
        long time = System.currentTimeMillis();
        Map<String, String> map = new StyleFormulaContext().cal(data, param, typeMap, dynRowList, formulaVos);
        logger.info("样式公式计算时间:" + (System.currentTimeMillis() - time));
        return map;
    }

    /**
     * 更新历史申报至历史申报表
     *
     * @param sbbid
     * @return
     */
    public static BaseResult saveHisTaxDeclareData(Long sbbid, Map<String, Object> requestParams) {
        // The declaration must exist. Its type, org, template, period and id rebuild a request for
        // queryData, so the snapshot holds the stored data, not the page's unsaved state.
        String causedesc = (String) requestParams.get("causedesc");
        Long modelId = ObjectUtils.toLong(requestParams.get("modelId"));
        DynamicObject declares = MultiDeclareBizBusiness.queryMultiDeclareById(sbbid);
        String type = declares.getString("templatetype.id");
        long orgid = ((DynamicObject) declares.get("org")).getLong("id");

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setTemplateId(declares.getLong("templateid.id"));
        requestModel.setOrgId(orgid);
        requestModel.setModelId(modelId);
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(DateUtils.format(declares.getDate("skssqq")));
        requestModel.setSkssqz(DateUtils.format(declares.getDate("skssqz")));
        requestModel.setId(declares.getLong("id"));

        Map<String, Object> extendParams = new HashMap<>(10);
        extendParams.put("versiontype", declares.get("versiontype"));
        extendParams.put("causedesc",causedesc);
        requestModel.setExtendParams(extendParams);

        // A type-specific opener may add extend parameters, which are merged into the same map
        // already set on the request.
        DeclareReportOpenService declareReportOpenService = DeclareReportOpenFactory.createHandler(type);
        if (declareReportOpenService != null) {
            Map<String, Object> exParams = declareReportOpenService.getExtendParams(type, declares, false);
            if (exParams != null && !exParams.isEmpty()) {
                extendParams.putAll(exParams);
            }
        }
        //表单取数
        DeclareResponseModel responseModel = MultiDataService.queryData(requestModel);
        Map<String, String> olddata = responseModel.getData();

        //申报数据入历史申报表
        String declaredata = JsonUtil.toJson(olddata);

        DynamicObject hisData = new DynamicObject(EntityMetadataCache.getDataEntityType("tpo_history_sbb"));
        /**
         * 赋值明细属性
         */
        DataEntityPropertyCollection headProps = hisData.getDynamicObjectType().getProperties();
        // Every history property whose name also exists on the declaration is copied. Large text
        // properties also fill the matching _tag property.
        headProps.forEach(property -> {
            if (declares.containsProperty(property.getName())) {
                hisData.set(property.getName(), declares.get(property.getName()));
                if (property instanceof LargeTextProp) {
                    hisData.set(property.getName() + "_tag", declares.get(property.getName()));
                }
            }
        });

        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");

        // The history record gets its own id from t_tpo_history_sbb. The current user is set as
        // creator and modifier, and the JSON goes to declaredata_tag, which queryHistoryData reads
        // back.
        hisData.set("id", DB.genLongId("t_tpo_history_sbb"));
        hisData.set("creator", currentUserDO);
        hisData.set("createtime", new Date(System.currentTimeMillis()));
        hisData.set("modifier", currentUserDO);
        hisData.set("modifytime", new Date(System.currentTimeMillis()));
        hisData.set("declaredata_tag", declaredata);
        hisData.set("declareid", declares.getLong("id"));
        hisData.set("versiontype", declares.get("versiontype"));
        hisData.set("causedesc", causedesc);
        BaseResult result = new BaseResult();
        // The snapshot and any type-specific business data are saved in one new transaction. A
        // failure rolls both back and returns FAIL with no message.
        TXHandle h = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[]{hisData});
            DeclareReportSaveHisService declareReportSaveHisService = DeclareReportSaveHisFactory.createHandler(type);
            if(declareReportSaveHisService != null){
                declareReportSaveHisService.saveBusinessData(declares, hisData, requestParams);
            }
            result.setCode(BaseResult.OK);
            result.setData(hisData.getLong("id"));
        } catch (Exception e) {
            h.markRollback();
            logger.error("saveHisTaxDeclareData fail:", e.getMessage());
            result.setCode(BaseResult.FAIL);
        } finally {
            h.close();
        }

        return result;
    }

    /**
     * 查询历史报文数据
     *
     * @param requestModel 申报模型对象
     * @param customParams 自定义参数
     * @return 历史申报数据
     */
    public static DeclareResponseModel queryHistoryData(DeclareRequestModel requestModel, Map<String, Object> customParams
    ) {
        // Rebuilds a response from a stored snapshot instead of the live tables. sbbid in
        // customParams selects the record, and a missing record gives an empty response.
        final DeclareResponseModel responseModel = new DeclareResponseModel();
        Long sbbid = ObjectUtils.toLong(customParams.get("sbbid"));
        DynamicObject historySbb = MultiDeclareBizBusiness.queryMultiHisDecalreById(sbbid);
        if (historySbb == null) {
            return responseModel;
        }
        Map<String, Object> originalData = new HashMap<>(100);
        // Each JSON value becomes its toString text and nulls stay null. An empty snapshot gives
        // an empty data map.
        if (StringUtil.isNotEmpty(historySbb.getString("declaredata_tag"))) {
            originalData = JsonUtil.fromJson(historySbb.getString("declaredata_tag"), Map.class);
        }
        HashMap<String, String> data = new HashMap<>(originalData.size());
        originalData.forEach((k,v)->{
            data.put(k, v != null ? v.toString() : null);
        });

        Long templateId = Long.valueOf(historySbb.getString("templateid.id"));
        // Business parameters come from the request when it has any. Otherwise the template type's
        // init-parameter service builds them.
        Map<String, String> businessMap = (requestModel.getBusinessMap() == null || requestModel.getBusinessMap().size() == 0)
                ?
                InitParamsService.getInitParams(requestModel.getTemplateType())
                        .buildBizParam(requestModel)
                : requestModel.getBusinessMap();

        responseModel.setId(sbbid);
        responseModel.setTemplateId(templateId);
        responseModel.setData(data);
        // Dynamic rows are rebuilt from the flat snapshot data, because the snapshot stores no row
        // lists.
        responseModel.setDynRowList(MultiDynamicRowService.getDynRowListData(templateId, data));
        responseModel.setParamMap(businessMap);
        return responseModel;
    }

}
