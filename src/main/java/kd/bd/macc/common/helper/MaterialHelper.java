package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Settings read off a material's master record (bd_material).
 */
public class MaterialHelper {

    private MaterialHelper() {
    }

    /** Whether the material's master uses material versions; false for no material. */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        DynamicObject master = getMaster(material);
        return master != null && master.getBoolean("isenablematerialversion");
    }

    /** The master record of the material ("masterid"), or the material itself when it has none. */
    static DynamicObject getMaster(DynamicObject material) {
        if (material == null) {
            return null;
        }
        if (material.getDataEntityType().getProperties().get("masterid") != null
                && material.get("masterid") instanceof DynamicObject) {
            return (DynamicObject) material.get("masterid");
        }
        return material;
    }
}
