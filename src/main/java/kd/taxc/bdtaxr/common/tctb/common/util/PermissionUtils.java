package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;

/**
 * The user's organisations as permissions see them.
 */
public class PermissionUtils {

    /** The organisation the user works in by default: the one of the current request. */
    public static Long getDefaultOrgId() {
        // Read from the current request on every call; nothing is kept here.
        return RequestContext.get().getOrgId();
    }
}
