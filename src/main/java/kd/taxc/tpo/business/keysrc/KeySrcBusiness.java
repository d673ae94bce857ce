/*
 * Looks up one tpo_keytaxsrc record by id and returns its type field as a string, through a single
 * static query with no shared state.
 */
package kd.taxc.tpo.business.keysrc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KeySrcBusiness {



    /**
     * 查询父级类型
     * @param id
     * @return
     */
    public static String queryParentType(Long id){
        QFilter idQ = new QFilter("id","=",id);
        DynamicObject keyTaxSrc = QueryServiceHelper.queryOne("tpo_keytaxsrc","type",new QFilter[]{idQ});
        return keyTaxSrc.getString("type");
    }

}
