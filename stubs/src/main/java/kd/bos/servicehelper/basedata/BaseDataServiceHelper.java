/* Stand-in for the platform: which base data records an org may use: those created by the org
 * itself or by one of its superiors (in any org view). */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        return getBaseDataFilter(entity, orgIds, true);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSuperiors) {
        Set<Long> creators = new LinkedHashSet<>(orgIds);
        if (includeSuperiors) {
            Set<String> views = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "view", new QFilter[0])) {
                views.add(row.getString("view"));
            }
            for (String view : views) {
                for (Long orgId : orgIds) {
                    creators.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId));
                }
            }
        }
        return new QFilter("createorg", "in", creators);
    }
}
