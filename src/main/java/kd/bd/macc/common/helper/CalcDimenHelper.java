package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Calculation dimensions of cost bills.
 */
public class CalcDimenHelper {

    private CalcDimenHelper() {
    }

    /**
     * The auxiliary property as far as it affects cost: kept for a material whose master uses
     * auxiliary properties, null otherwise.
     */
    public static Object getAffectAuxpty(Object material, Object auxproperty) {
        DynamicObject master = material instanceof DynamicObject ? MaterialHelper.getMaster((DynamicObject) material) : null;
        return master != null && master.getBoolean("isuseauxpty") ? auxproperty : null;
    }
}
