/*
 * Finds the declaration main record of a multi-dimensional declaration model, either as an id
 * chosen by caller filters or as a fully loaded record by id; the entity name always comes from
 * DeclareTable.getMainTable.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;

/**
 * 多维申报：申报主表服务
 */
public class MultiDeclareMainService {

    /**
     * 根据多维申报模型，获取申报主表id
     * @param declareTable  申报模型
     * @param filterList 过滤条件
     * @return
     */
    public static Long queryDeclareMainId(DeclareTable declareTable, List<QFilter> filterList){

        if(declareTable==null){
            // A missing model returns 0 instead of null, the same value as "no matching record"
            // below.
            return 0L;
        }
        DynamicObject main =QueryServiceHelper.queryOne(declareTable.getMainTable(),"id",
                filterList.toArray(new QFilter[0])
        );
        return main==null?0L:main.getLong("id");
    }


    /**
     * 根据多维申报模型，获取申报主表对象
     * @param declareTable  申报模型
     * @param sbbId 多维申报表id
     * @return
     */
    public static DynamicObject queryDeclareMainById(DeclareTable declareTable, Long sbbId){
        if(declareTable==null){
            // A missing model gives null without loading anything.
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(sbbId,declareTable.getMainTable());

    }
}
