package kd.bd.macc.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.FilterContainerSearchClickArgs;

/**
 * Changes to the values of a filter container search.
 */
public class ClickEventHelper {

    private ClickEventHelper() {
    }

    /**
     * Drops the custom filter on the field from the search, so the list is not filtered on it.
     */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        List<Map<String, List<Object>>> customFilter = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (customFilter == null) {
            return;
        }
        customFilter.removeIf(filter -> {
            List<Object> names = filter.get("FieldName");
            return names != null && !names.isEmpty() && fieldName.equals(String.valueOf(names.get(0)));
        });
    }
}
