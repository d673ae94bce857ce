package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * The data permissions of users.
 */
public class PermDataServiceHelper {

    /** The grants of permission items on organisations, per user, application and entity. */
    private static final String PERM_ENTITY = "perm_userorg";

    /** The ids of the organisations on which the user holds the permission item of the app's entity. */
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityId), new QFilter("permitem", "=", permItemId)};
        // One organisation can appear in several grant rows. distinct returns each id once, in
        // first-seen order.
        return TaxResult.success(QueryServiceHelper.query(PERM_ENTITY, "org", filters).stream()
                .map(grant -> grant.getLong("org")).distinct().collect(Collectors.toList()));
    }
}
