/* Stand-in for the platform: org structure lookups answered from stored "bos_org_structure" rows
 * (org, parent, view) and stored "bos_org_delegation" rows (fromorg, fromview, toorg, toview). An
 * org holds a view's duty when it has a row in that view. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** Child org id to parent org id (0 for a root) in the view. */
    private static Map<Long, Long> parents(String viewType) {
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[]{new QFilter("view", "=", viewType)})) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }

    /** The superiors of the org in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parents(viewType);
        List<Long> superiors = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0 && !superiors.contains(parent)) {
            superiors.add(parent);
            parent = parents.get(parent);
        }
        return superiors;
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds) {
        Map<Long, List<Long>> map = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            map.put(orgId, getAllSuperiorOrgs(viewType, orgId));
        }
        return map;
    }

    /** The orgs under the given ones in the view, and the given ones too when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents(viewType);
        Set<Long> result = new LinkedHashSet<>();
        for (Long org : parents.keySet()) {
            for (Long superior : getAllSuperiorOrgs(viewType, org)) {
                if (orgIds.contains(superior)) {
                    result.add(org);
                }
            }
        }
        if (includeSelf) {
            result.addAll(orgIds);
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return getAllSubordinateOrgs(String.valueOf(viewType), orgIds, includeSelf);
    }

    /** The given orgs that hold the view's duty. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewType) {
        List<Long> result = new ArrayList<>(orgIds);
        result.retainAll(parents(viewType).keySet());
        return result;
    }

    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>(parents(viewType).keySet());
    }

    /** The orgs of toViewType that the org of fromViewType delegates to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        List<Long> result = delegation("toorg", new QFilter("fromorg", "=", orgId), fromViewType, toViewType);
        if (includeSelf && !result.contains(orgId)) {
            result.add(0, orgId);
        }
        return result;
    }

    /** The orgs of fromViewType that delegate to the org of toViewType. */
    public static List<Long> getFromOrgs(String toViewType, long toOrgId, String fromViewType) {
        return delegation("fromorg", new QFilter("toorg", "=", toOrgId), fromViewType, toViewType);
    }

    private static List<Long> delegation(String field, QFilter filter, String fromViewType, String toViewType) {
        filter.and("fromview", "=", fromViewType).and("toview", "=", toViewType);
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_delegation", field, filter.toArray())) {
            result.add(row.getLong(field));
        }
        return result;
    }
}
