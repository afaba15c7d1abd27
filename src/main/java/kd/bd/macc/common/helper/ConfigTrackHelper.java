package kd.bd.macc.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured codes (bd_configuredcode) of configurable materials.
 */
public class ConfigTrackHelper {

    private ConfigTrackHelper() {
    }

    /** The materials among the given master ids that already have configured codes. */
    public static Set<Long> getConfigCodeIds(Set<Long> materialIds) {
        Set<Long> materials = new HashSet<>();
        for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "material",
                new QFilter[]{new QFilter("material", "in", materialIds)})) {
            materials.add(code.getLong("material"));
        }
        return materials;
    }
}
