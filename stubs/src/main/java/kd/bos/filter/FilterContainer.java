/* Stand-in for the platform: the filter container of a list; keeps its after-search listeners. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;

public class FilterContainer extends Control {
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public List<AfterSearchClickListener> getAfterSearchClickListeners() {
        return afterSearchClickListeners;
    }
}
