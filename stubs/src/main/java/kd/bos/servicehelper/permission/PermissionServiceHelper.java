/* Stand-in for the platform: permissions answered from stored "perm_grant" rows (user, org,
 * entity, permitem); org 0 stands for all orgs, an empty entity or permitem for any. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class PermissionServiceHelper {
    /** Stores a grant (what an administrator does on the platform). */
    public static void grant(long userId, long orgId, String entity, String permItem) {
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_grant");
        grant.set("user", userId);
        grant.set("org", orgId);
        grant.set("entity", entity);
        grant.set("permitem", permItem);
        SaveServiceHelper.save(grant);
    }

    /** Orgs of the user's grants for the entity and item; null entity or item matches any grant. */
    private static Set<Long> grantedOrgs(long userId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", userId);
        if (entity != null) {
            filter.and(new QFilter("entity", "=", "").or("entity", "=", entity));
        }
        if (permItem != null) {
            filter.and(new QFilter("permitem", "=", "").or("permitem", "=", permItem));
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_grant", "org", filter.toArray())) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /** The orgs of the view on which the user holds the item of the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity, String permItem) {
        Set<Long> orgs = grantedOrgs(userId, entity, permItem);
        if (orgs.contains(0L)) {
            return new HasPermOrgResult(true, OrgUnitServiceHelper.getAllOrg(viewType));
        }
        return new HasPermOrgResult(false, OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(orgs), viewType));
    }

    /** The orgs the user holds any grant on. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeBizOrgs) {
        Set<Long> orgs = grantedOrgs(userId, null, null);
        if (orgs.contains(0L)) {
            List<Long> all = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
                all.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, all);
        }
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    /** 1 when the user holds the item of the entity on the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        Set<Long> orgs = grantedOrgs(userId, entity, permItem);
        return orgs.contains(0L) || orgs.contains(orgId) ? 1 : 0;
    }
}
