package kd.bd.macc.common.helper;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Calculation keys: one text that stands for a set of dimension values (material, auxiliary
 * property, configured code ...).
 */
public class CalcKeyHelper {

    private CalcKeyHelper() {
    }

    /**
     * The key of the dimension values: "name:value" per dimension in name order, joined by "|".
     * A record gives its id.
     *
     * @param ignoreDims  dimensions left out of the key
     * @param emptyAsZero true writes an empty value as 0, false leaves that dimension out
     */
    public static CalcKey getCalcKey(Map<String, Object> dims, List<String> ignoreDims, boolean emptyAsZero) {
        StringJoiner key = new StringJoiner("|");
        for (Map.Entry<String, Object> dim : new TreeMap<>(dims).entrySet()) {
            if (ignoreDims.contains(dim.getKey())) {
                continue;
            }
            Object value = dim.getValue() instanceof DynamicObject ? ((DynamicObject) dim.getValue()).getPkValue() : dim.getValue();
            boolean empty = value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
            if (!empty) {
                key.add(dim.getKey() + ":" + value);
            } else if (emptyAsZero) {
                key.add(dim.getKey() + ":0");
            }
        }
        return new CalcKey(key.toString());
    }

    /** A calculation key. */
    public static class CalcKey {
        private final String keycol;

        CalcKey(String keycol) {
            this.keycol = keycol;
        }

        public String getKeycol() {
            return keycol;
        }
    }
}
