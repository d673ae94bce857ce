/*
 * Static queries that load every configured field of the row or column dimension members of one
 * model whose numbers appear in a given list.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;

public class MultiDiHelper {
    public static DynamicObjectCollection queryRowDimensionByNumber(List<String> rowNumbers, Long modelid) {
        return QueryServiceHelper.query("tpo_row_member", MultiDiConstant.TPO_ROW_MEMBER_ALL_FIELDS,
                new QFilter("number", QCP.in, rowNumbers)
                        .and("model", "=", modelid).toArray());
    }

    /**
     * Same as the row query, but against tpo_col_member with the column field list.
     */
    public static DynamicObjectCollection queryColDimensionByNumber(List<String> colNumbers, Long modelid) {
        return QueryServiceHelper.query("tpo_col_member", MultiDiConstant.TPO_COL_MEMBER_ALL_FIELDS,
                new QFilter("number", QCP.in, colNumbers)
                        .and("model", "=", modelid).toArray());
    }
}
