package kd.bd.macc.common.helper;

import kd.bd.macc.common.utils.CadBgParamUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Parameters that decide how sub-elements are synchronized with cost calculation.
 */
public class SubElementHelper {

    /** cad parameter: sub-elements are synchronized to cost calculation. */
    private static final String SUBELEMENT_SYNC = "SubElement_Sync";
    /** cal parameter: cost calculation runs by cost element. */
    private static final String CAL_BY_COST_ELEMENT = "cal_by_cost_element";

    private SubElementHelper() {
    }

    /** Whether sub-elements are synchronized to cost calculation (cad parameter, default off). */
    public static Boolean syncFlag() {
        return Boolean.valueOf(CadBgParamUtils.getCadBgParamForString(SUBELEMENT_SYNC, "false"));
    }

    /** Whether cost calculation runs by cost element (cal parameter, default off). */
    public static Boolean isCalByCostElement() {
        return Boolean.valueOf(getCalBgParam(CAL_BY_COST_ELEMENT, "false"));
    }

    /** The stored value of the cal module's background parameter (cal_bgparam), the default when none is stored. */
    public static String getCalBgParam(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cal_bgparam", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", key)});
        return param == null ? defaultValue : param.getString("paramvalue");
    }
}
