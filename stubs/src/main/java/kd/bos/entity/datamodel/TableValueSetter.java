/* Stand-in for the platform: values for a batch of entry rows, by field and row. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, Map<Integer, Object>> values = new HashMap<>();

    public void set(String field, Object value, int row) {
        values.computeIfAbsent(field, k -> new HashMap<>()).put(row, value);
    }

    public Object get(String field, int row) {
        Map<Integer, Object> rows = values.get(field);
        return rows == null ? null : rows.get(row);
    }
}
