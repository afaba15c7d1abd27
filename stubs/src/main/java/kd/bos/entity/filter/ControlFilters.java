/* Stand-in for the platform: the chosen filter values of a list, by field name. */
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }
}
