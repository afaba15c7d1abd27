package kd.bd.macc.common.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Null-safe reads of model fields and record properties, each with its default.
 */
public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** Null or blank text. */
    public static boolean isEmptyString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The header field as text, null when empty. */
    public static String getDataModelStringData(IDataModel dm, String key) {
        return getDataModelStringData(dm, key, null);
    }

    /** The header field as text, the default when empty. */
    public static String getDataModelStringData(IDataModel dm, String key, String defaultValue) {
        Object value = dm == null ? null : dm.getValue(key);
        return value == null || isEmptyString(value.toString()) ? defaultValue : value.toString();
    }

    /** The field of the entry row as text, null when empty. */
    public static String getDataModelStringData(IDataModel dm, String key, int rowIndex) {
        Object value = dm == null ? null : dm.getValue(key, rowIndex);
        return value == null ? null : value.toString();
    }

    /** The header base data field, null when empty. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key) {
        Object value = dm == null ? null : dm.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The base data field of the entry row, null when empty. */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel dm, String key, int rowIndex) {
        Object value = dm == null ? null : dm.getValue(key, rowIndex);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The date field of the entry row, null when empty. */
    public static Date getDataModelDateData(IDataModel dm, String key, int rowIndex) {
        Object value = dm == null ? null : dm.getValue(key, rowIndex);
        return value instanceof Date ? (Date) value : null;
    }

    /** The decimal field of the entry row, the default when empty. */
    public static BigDecimal getDataModelBigDecimalData(IDataModel dm, String key, int rowIndex, BigDecimal defaultValue) {
        Object value = dm == null ? null : dm.getValue(key, rowIndex);
        return value instanceof BigDecimal ? (BigDecimal) value : defaultValue;
    }

    /** The property of the record, null when the record is null or has no such property. */
    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null || obj.getDataEntityType().getProperties().get(key) == null) {
            return null;
        }
        return obj.get(key);
    }

    /** The base data property of the record, null when empty. */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The property of the record as text, null when empty. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        Object value = getDynamicObjectData(obj, key);
        return value == null ? null : value.toString();
    }

    /** The flag of the record, false when the record or the flag is missing. */
    public static Boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        return getDynamicObjectData(obj, key) != null && obj.getBoolean(key);
    }

    /** The id of the record, 0 for a null record or one without an id. */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        return pk == null || isEmptyString(pk.toString()) ? 0L : Long.parseLong(pk.toString());
    }
}
