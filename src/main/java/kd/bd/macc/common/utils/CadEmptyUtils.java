package kd.bd.macc.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Emptiness checks for the values the plugins test. An id of 0 counts as empty.
 */
public class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    /** Null or blank text. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Null or 0 (an id that points nowhere). */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    /** Null, or a record without an id (not saved, or an empty reference). */
    public static boolean isEmpty(DynamicObject value) {
        if (value == null) {
            return true;
        }
        Object pk = value.getPkValue();
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }
}
