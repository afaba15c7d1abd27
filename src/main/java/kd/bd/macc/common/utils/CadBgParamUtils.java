package kd.bd.macc.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Background parameters of the cad module, stored as key/value records of cad_bgparam.
 */
public class CadBgParamUtils {

    private CadBgParamUtils() {
    }

    /** The stored value of the parameter, the default when none is stored. */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "paramvalue",
                new QFilter[]{new QFilter("paramkey", "=", key)});
        return param == null ? defaultValue : param.getString("paramvalue");
    }
}
