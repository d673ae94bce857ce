/*
 * Returns the ids of the organizations that the current request user may access for an app, entity
 * and permission item. A failed lookup or empty data gives a new empty list rather than null.
 */
package kd.taxc.tpo.business.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

/**
 * @Description 组织权限接口
 */
public class OrgService {

    public static List<Long> getAllPermOrgs(String appId,String entityId,String permItemId) {
        TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        if (permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())) {
            return permOrgs.getData();
        }
        return new ArrayList<>();
    }
}
