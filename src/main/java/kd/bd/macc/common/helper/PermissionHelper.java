package kd.bd.macc.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Permission checks for the current user.
 */
public class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * Whether the current user holds the permission item of the entity on the org in the app.
     */
    public static boolean checkPermission(String appId, long orgId, String entityId, String itemKey) {
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, itemKey) == 1;
    }
}
