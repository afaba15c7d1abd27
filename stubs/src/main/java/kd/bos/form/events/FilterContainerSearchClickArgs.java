/* Stand-in for the platform: fired on a search in the filter container; the current common filter is the one just changed. */
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs {
    private final SearchClickEvent searchClickEvent;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent, Map<String, List<Object>> currentCommonFilter) {
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
