package kd.bd.macc.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Org lookups of cost accounting: cost accounts, accounting org and factories of an org.
 */
public class OrgHelper {

    /** Org unit view, in which superiors are looked up. */
    private static final String ORG_VIEW = "15";
    /** View of the accounting duty. */
    private static final String ACCOUNTING_VIEW = "10";
    /** View of the production duty. */
    private static final String PRODUCTION_VIEW = "04";

    private OrgHelper() {
    }

    /**
     * Filter on cal_bd_costaccount for the cost accounts of the accounting org.
     *
     * @param isEnable true keeps only enabled accounts, false takes them all
     * @param appId    the calling app; an org's cost accounts serve every app alike
     */
    public static QFilter getEnableCostAccountQfilterByOrg(Long orgId, Boolean isEnable, String appId) {
        QFilter filter = new QFilter("calorg", "=", orgId);
        if (Boolean.TRUE.equals(isEnable)) {
            filter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        return filter;
    }

    /**
     * The accounting org of the org: the org itself or its nearest superior that holds the
     * accounting duty, as {"id": id}; an empty map when there is none.
     */
    public static Map<String, Long> getCompanyByOrgAndCorporation(Long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        orgs.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(ORG_VIEW, orgId));
        Map<String, Long> company = new HashMap<>(2);
        for (Long org : orgs) {
            if (!OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(org), ACCOUNTING_VIEW).isEmpty()) {
                company.put("id", org);
                break;
            }
        }
        return company;
    }

    /**
     * Whether the accounting org works with several factories: it reaches more than one
     * production org, counting itself when it holds the production duty and the production orgs
     * it delegates to.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        List<Long> factories = new ArrayList<>(OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(orgId), PRODUCTION_VIEW));
        for (Long org : OrgUnitServiceHelper.getAllToOrg(ACCOUNTING_VIEW, PRODUCTION_VIEW, orgId, false)) {
            if (!factories.contains(org)) {
                factories.add(org);
            }
        }
        return factories.size() > 1;
    }
}
