package kd.bd.macc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Auxiliary property state of BOM and router materials.
 */
public class BomRouterHelper {

    private BomRouterHelper() {
    }

    /**
     * Whether the material takes an auxiliary property: its master uses auxiliary properties
     * ("isuseauxpty"). The BOM type and the create org do not change it.
     */
    public static boolean isAuxpEnable(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        DynamicObject master = MaterialHelper.getMaster(material);
        return master != null && master.getBoolean("isuseauxpty");
    }

    /**
     * Whether the auxiliary property must be entered: the material takes one and the BOM type
     * requires it ("isauxpmustinput").
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        return isAuxpEnable(material, bomType, createOrg) && bomType != null && bomType.getBoolean("isauxpmustinput");
    }
}
