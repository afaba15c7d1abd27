package kd.bd.macc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM versions (bd_bomversion_new), kept per master material.
 */
public class BOMVersionUtil {

    private static final String ENTITY_BOMVERSION = "bd_bomversion_new";

    private BOMVersionUtil() {
    }

    /**
     * The version of the BOM's material: its latest stored version, or a new stored one when it
     * has none or a new one is asked for. Null when the BOM has no material.
     *
     * @param isNewVersion true always stores a new version
     * @param number       number of a new version; null gives "V" and its sequence, e.g. "V1"
     */
    public static DynamicObject createAndGetBomVersion(DynamicObject bom, boolean isNewVersion, String number) {
        DynamicObject material = bom.getDynamicObject("material");
        if (material == null) {
            return null;
        }
        Object master = DynamicObjDataUtil.getDynamicObjectData(material, "masterid");
        Object masterId = master instanceof DynamicObject ? ((DynamicObject) master).getPkValue() : material.getPkValue();
        DynamicObject[] versions = BusinessDataServiceHelper.load(ENTITY_BOMVERSION, "id,number,material",
                new QFilter[]{new QFilter("material", "=", masterId)}, "id desc");
        if (!isNewVersion && versions.length > 0) {
            return versions[0];
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(ENTITY_BOMVERSION);
        version.set("material", masterId);
        version.set("number", number == null ? "V" + (versions.length + 1) : number);
        SaveServiceHelper.save(new DynamicObject[]{version});
        return version;
    }
}
