/*
 * Loads tax info main records from tcvat_nsrxx by filter, by id, or by a tax period given in a
 * parameter object. queryLastDeclareMainWithinTaxPeriod picks one record from the result of
 * queryDeclareMain. The filters chosen per tax type therefore decide what it can return.
 */
package kd.taxc.tpo.business.declare;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareMainDataParamsDto;

/**
 * 查询纳税信息的主表
 */
public class NxxDeclareMainService {
    /**
     * 根据不同的申报类型,去查询不同的年度纳税信息,目前的申报类型有以下 企业所得税
     */
    public static DynamicObject[] queryDeclareMain(DeclareMainDataParamsDto mainParams) {
        QFilter[] qFilters;
        // Switching on a null tax type throws; any type other than qysds gets no filter
        // conditions, so that load is not restricted.
        switch (mainParams.getTaxType()) {
            case "qysds":
                qFilters = doSetQysdsNxxFilters(mainParams);
                break;
            default:
                qFilters = new QFilter[0];
                break;
        }
        return BusinessDataServiceHelper.load("tcvat_nsrxx", "id,org,skssqq,skssqz,type,billstatus", qFilters);
    }
    /**
     * 查找纳税信息主表id,查不到时返回0
     */
    public static Long queryDeclareMainId(List<QFilter> filterList) {
        DynamicObject obj = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", filterList.toArray(new QFilter[0]));
        // 0 means not found, so callers must test for 0 rather than null.
        return obj == null ? 0L : obj.getLong("id");

    }

    /**
     * 根据纳税信息的主表id去查询纳税信息
     */
    public static DynamicObject queryDeclareMainById(Long sbbId) {
        return BusinessDataServiceHelper.loadSingle(sbbId, "tcvat_nsrxx");
    }

    /**
     * 生成企业所得税的纳税主表过滤条件
     */
    private static QFilter[] doSetQysdsNxxFilters(DeclareMainDataParamsDto mainParams) {
        QFilter orgFilter = new QFilter("org", "=", mainParams.getOrgId());
        // A record passes only when its whole period lies inside the requested one: it starts on
        // or after the given start and ends on or before the given end.
        QFilter dateFilter =
            new QFilter("skssqq", ">=", mainParams.getStartDate()).and(new QFilter("skssqz",
                "<=", mainParams.getEndDate()));
        QFilter typeFilter = new QFilter("type", "=", mainParams.getDeclareType());
        return new QFilter[] {orgFilter, dateFilter, typeFilter};
    }

    /**
     * 查询所属期内的纳税信息: 优先返回所属期与参数完全相同的第一条数据,
     * 若没有则返回所属期止最晚的一条,无数据时返回null
     */
    public static DynamicObject queryLastDeclareMainWithinTaxPeriod(DeclareMainDataParamsDto mainParams) {
        DynamicObject[] mainObjs = queryDeclareMain(mainParams);

        if (mainObjs.length == 0) {
            return null;
        }
        Optional<DynamicObject> first =
            Arrays.stream(mainObjs).filter(o -> isTaxPeriodEquals(mainParams, o)).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        DynamicObject mainObj = mainObjs[0];
        for (DynamicObject obj : mainObjs) {
            // Strict after keeps the earlier record when end dates are equal; e.g. with no exact
            // match, records ending on day 90 and day 180 give the day 180 one.
            if (obj.getDate("skssqz").after(mainObj.getDate("skssqz"))) {
                mainObj = obj;
            }
        }
        return mainObj;
    }

    // 判断参数设置的所属期与纳税信息的所属期相同,则返回true
    private static boolean isTaxPeriodEquals(DeclareMainDataParamsDto mainParams, DynamicObject obj) {
        // Date.equals needs the dates to match to the millisecond, and a null start or end date in
        // the parameters throws.
        return mainParams.getStartDate().equals(obj.getDate("skssqq"))
            && mainParams.getEndDate().equals(obj.getDate("skssqz"));
    }

}
