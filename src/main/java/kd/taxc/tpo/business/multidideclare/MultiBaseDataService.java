/*
 * Checks whether base-data records of an entity appear as stored values in filled-in
 * multi-dimensional declaration detail rows. For each model in MultiTableEnum.MODEL_MAP, getRows
 * joins several data sets into the detail values of cells that refer to the entity. The first set
 * holds rule styles whose formula JSON names the entity. These are joined to template rule styles,
 * then to enabled report items for row and column, then to declaration main rows of those
 * templates, and finally to detail rows. The two check paths then look for values equal to an id,
 * or values separated by "、" that contain one. checkReference stops at the first hit, while
 * checkSingleReference records a result for each id.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/*
* @description 多维申报中基础资料被引用情况的检查服务
 */
public class MultiBaseDataService {
    private static final Log logger = LogFactory.getLog(MultiBaseDataService.class);

    /**
     * Pattern for a formula fragment "val":"<entity name>". For entity bd_x, it gives
     * "val":"bd_x", which the formula like-filter in getRows looks for.
     */
    private static final String MATCH_ENTITY_KEY="\"val\":\"%s\"";

    /**
     * 批量判断基础资料是否被其他地方有所引用
     * @param paramMap<实体id,基础资料id集合>： key：实体id； value：基础资料id集合
     * @return
     */
    public static Map<String,Boolean> checkReferenceBatch(Map<String,List<Long>> paramMap){
        // The result is keyed by entity name, one boolean for each map entry.
        Map<String,Boolean> result=new HashMap<>(paramMap.size());
        for(Map.Entry<String,List<Long>> entry :paramMap.entrySet() ){
            String entityName =entry.getKey();
            List<Long> ids =entry.getValue();
            boolean checkReference = checkReference(entityName,ids);
            result.put(entityName,checkReference);
        }
        return result;
    }

    /**
     * 判断当前实体的基础资料是否被其他地方引用
     * @param entityName
     * @param ids 引用当前实体的id
     * @return true：有其他地方有引用到当前基础资料 ， false：未有其他地方引用到当前基础资料
     */
    public static Boolean checkReference(String entityName,List<Long> ids){
        // Stops at the first model that reports a reference. An empty model map gives false.
        for (Map.Entry<String, String> entry : MultiTableEnum.MODEL_MAP.entrySet()){
            String modelId=entry.getKey();
            MultiTableEnum multiTableEnum = MultiTableEnum.getMultiTableByModelNumber(entry.getValue());
            boolean isRefer=checkReferenceByModel(entityName,ids,modelId,multiTableEnum);
            if(isRefer){
                return true;
            }
        }
        return false;
    }


    /**
     * 逐个判断基础资料id是否被其他地方引用
     * @param ids 引用当前实体的id
     * @return Map<Long,Boolean> key：引用当前实体的id； value：true：有其他地方引用到当前基础资料 ， false：未有其他地方引用到当前基础资料
     */
    public static Map<Long,Boolean> checkSingleReference(String entityName,List<Long> ids){
        // Every id starts as false and can only be switched to true by a model check. A list with
        // the same id twice makes Collectors.toMap throw IllegalStateException.
        Map<Long,Boolean> result= ids.stream().collect(Collectors.toMap(key -> key, value -> false));
        for (Map.Entry<String, String> entry : MultiTableEnum.MODEL_MAP.entrySet()){
            String modelId=entry.getKey();
            MultiTableEnum multiTableEnum = MultiTableEnum.getMultiTableByModelNumber(entry.getValue());
            checkSingleReferenceByModel(entityName,ids,modelId,multiTableEnum,result);
        }
        return result;
    }

    /**
     * 判断当前实体的基础资料是否被其他地方引用
     * @param entityName
     * @param ids 引用当前实体的id
     * @param modelId 申报模板id
     * @param multiTableEnum 申报主子表枚举
     * @return true：有其他地方有引用到当前基础资料 ， false：未有其他地方引用到当前基础资料
     */
    private static boolean checkReferenceByModel(String entityName, List<Long> ids, String modelId, MultiTableEnum multiTableEnum){
        // A null or empty id list returns false without building any data set.
        if(ids!=null && ids.size()!=0){
            // Ids become strings because the detail value column is compared as text.
            List<String> idList=ids.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
            DataSet detailJoinDataSet=getRows(entityName,modelId,multiTableEnum);
            // 值直接等于基础资料id的情况
            QFilter valueFilter=new QFilter("value","in",idList);
            // The exact-match filter runs on a copy so that detailJoinDataSet can still be
            // filtered for multi-value cells afterwards.
            try(DataSet valueDataSet=detailJoinDataSet.copy().filter(valueFilter.toString())){
                boolean isEmpty =valueDataSet.isEmpty();
                if(!isEmpty){
                    detailJoinDataSet.close();
                    return true;
                }
            }
            // 获取存储多个的的情况
            QFilter multiValueFilter=new QFilter("value","like","%、%");
            try(DataSet multiValueDataSet= detailJoinDataSet.filter(multiValueFilter.toString())){
                Row row =null;
                while(multiValueDataSet.hasNext()){
                    row =multiValueDataSet.next();
                    String value=row.getString("value");
                    if(StringUtil.isNotEmpty(value)){
                        // For example, the value "101、205" with ids [205] counts as a reference.
                        boolean contains = Stream.of(value.split("、")).anyMatch(idList::contains);
                        if(contains){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * 判断当前实体的各个基础资料是否被其他地方引用，结果写入result
     * @param entityName
     * @param ids 引用当前实体的id
     * @param modelId 申报模板id
     * @param multiTableEnum 申报主子表枚举
     * @param result key：基础资料id； value：true：有其他地方有引用到当前基础资料 ， false：未有其他地方引用到当前基础资料
     */
    private static void checkSingleReferenceByModel(String entityName, List<Long> ids, String modelId, MultiTableEnum multiTableEnum, Map<Long,Boolean> result){
        List<String> idList=ids.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());
        DataSet detailJoinDataSet=getRows(entityName,modelId,multiTableEnum);
        // 值直接等于基础资料id的情况
        QFilter valueFilter=new QFilter("value","in",idList);
        // Works on a copy for the same reason as in checkReferenceByModel: the original is
        // filtered again below.
        try(DataSet valueDataSet=detailJoinDataSet.copy().filter(valueFilter.toString())){
            Row row =null;
            while(valueDataSet.hasNext()){
                row =valueDataSet.next();
                String value=row.getString("value");
                // Parsing cannot fail here, because the value passed an in-filter against ids that
                // were themselves written from Long values.
                Long id=Long.parseLong(value);
                result.put(id,true);
            }
        }
        // 获取存储多个的的情况
        QFilter multiValueFilter=new QFilter("value","like","%、%");
        try(DataSet multiValueDataSet= detailJoinDataSet.filter(multiValueFilter.toString())){
            Row row =null;
            while(multiValueDataSet.hasNext()){
                row =multiValueDataSet.next();
                String value=row.getString("value");
                if(StringUtil.isNotEmpty(value)){
                    // Marks only the parts that are in the id list. For example, "101、205" with
                    // ids [101, 205, 300] sets 101 and 205 to true and leaves 300 as it was.
                    List<String> values = Stream.of(value.split("、")).filter(idList::contains).collect(Collectors.toList());
                    for(String val:values){
                        Long id=Long.parseLong(val);
                        result.put(id,true);
                    }
                }
            }
        }
    }

    private static DataSet getRows(String entityName, String modelId, MultiTableEnum multiTableEnum ){
        // modelId is a map key parsed as a long, so a non-numeric key throws
        // NumberFormatException.
        QFilter modelFilter=new QFilter("model","=",Long.parseLong(modelId));
        //封装带有指定实体名称的json格式匹配串
        String matchKey= String.format(MATCH_ENTITY_KEY,entityName);
        String styleSelectFields="id";
        // Only rule styles whose celltype is 5 and whose formula contains the entity pattern are
        // kept.
        QFilter styleFilter=new QFilter("celltype","=","5");
        styleFilter.and(modelFilter);
        styleFilter.and(new QFilter("formula","like","%"+matchKey+"%"));

        DataSet styleDataSet= QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),"tpo_rule_style",styleSelectFields,
                new QFilter[] {styleFilter}, "id");


        String tstyleSelectFields="template.id,reportitem.id,formula.id";
        QFilter tstyleFilter=modelFilter.copy();
        DataSet tstyleDataSet= QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),"tpo_template_rule_style",tstyleSelectFields,
                new QFilter[] {tstyleFilter}, "id");

        // Maps each matching rule style to the template and report item it is bound to within the
        // model.
        DataSet tstyleJoinDataSet=styleDataSet.join(tstyleDataSet).on("id","formula.id")
                .select(new String[]{"template.id","reportitem.id"}).finish();

        String itemSelectFields="id,row.id,col.id";
        QFilter itemFilter=new QFilter("enable","=","1");
        itemFilter.and(modelFilter);
        DataSet itemDataSet= QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),"tpo_report_item",itemSelectFields,
                new QFilter[] {itemFilter}, "id");

        // Report items supply the row and column ids of the cells that use the rule.
        DataSet itemJoinDataSet=tstyleJoinDataSet.join(itemDataSet).on("reportitem.id","id")
                .select(new String[]{"row.id","col.id","template.id"}).finish();


        String mainSelectFields="id mainid,templateid.id templateid";
        // The main-table and detail-table queries have no real filter; the joins restrict them to
        // the declarations built from the matched templates.
        QFilter mainFilter=new QFilter("1","=",1);
        DataSet mainDataSet= QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                multiTableEnum.getDeclareMainTable(),mainSelectFields,new QFilter[] {mainFilter}, "id");
        DataSet mainJoinDataSet=itemJoinDataSet.join(mainDataSet).on("template.id","templateid")
                .select(new String[]{"mainid","row.id","col.id","template.id"}).finish();


        String detailSelectFields="id,entryid,row.id rowid,column.id columnid,value";
        QFilter detailFilter=new QFilter("1","=",1);
        DataSet detailDataSet= QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                multiTableEnum.getDeclareDetailTabled(),detailSelectFields,new QFilter[] {detailFilter}, "id");
        // A detail row matches only when its entry id, row and column all equal those of a main
        // row and cell, and only its value column is returned.
        return mainJoinDataSet.join(detailDataSet).on("mainid","entryid")
                .on("row.id","rowid").on("col.id","columnid")
                .select(new String[]{"value"}).finish();

    }
}
