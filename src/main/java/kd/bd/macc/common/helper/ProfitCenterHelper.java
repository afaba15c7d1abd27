package kd.bd.macc.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Profit center licence and references.
 */
public class ProfitCenterHelper {

    /** Entities that reference profit centers, each with the path of its profit center field. */
    private static final String[][] REFERENCES = {
            {"bd_profitcentermapping", "profitcenter"},
            {"bd_profitcentergroup", "entryentity.profitcenter"},
            {"cal_bd_costaccount", "profitcenterentry.profitcenter"}};

    private ProfitCenterHelper() {
    }

    /** Whether the profit center accounting module is licensed for the entity. */
    public static boolean checkProfitCenterLicense(String entity) {
        return LicenseServiceHelper.checkLicense(entity);
    }

    /**
     * The given profit centers that other records reference, each with the names of the
     * referencing entities ("、" between several).
     */
    public static Map<Long, String> getRelatedProfitCenterIds(Set<Long> ids) {
        Map<Long, Set<String>> names = new LinkedHashMap<>(ids.size());
        for (String[] reference : REFERENCES) {
            IDataEntityType type = MetadataServiceHelper.getDataEntityType(reference[0]);
            String name = type.getDisplayName().getLocaleValue();
            for (DynamicObject row : QueryServiceHelper.query(reference[0], reference[1] + " pc",
                    new QFilter[]{new QFilter(reference[1], "in", ids)})) {
                names.computeIfAbsent(row.getLong("pc"), id -> new LinkedHashSet<>()).add(name);
            }
        }
        Map<Long, String> related = new HashMap<>(names.size());
        names.forEach((id, entityNames) -> related.put(id, String.join("、", entityNames)));
        return related;
    }
}
