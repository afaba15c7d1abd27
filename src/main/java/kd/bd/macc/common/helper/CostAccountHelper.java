package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost account (cal_bd_costaccount) lookups.
 */
public class CostAccountHelper {

    private CostAccountHelper() {
    }

    /** The id of the org's main enabled audited cost account, null when it has none. */
    public static Long getOneCostAccountByOrg(Long orgId, String appId) {
        QFilter filter = OrgHelper.getEnableCostAccountQfilterByOrg(orgId, Boolean.TRUE, appId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("ismainaccount", "=", Boolean.TRUE));
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", new QFilter[]{filter});
        return account == null ? null : account.getLong("id");
    }
}
