/* Stand-in for the platform: asks a base data controller for the core filter of a lookup. */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BaseDataCustomControllerEvent {
    private final Object source;
    private final BasedataControllerSourceEnum sourceEnum;
    private final ListShowParameter listShowParameter;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BaseDataCustomControllerEvent(Object source, BasedataControllerSourceEnum sourceEnum, ListShowParameter listShowParameter) {
        this.source = source;
        this.sourceEnum = sourceEnum;
        this.listShowParameter = listShowParameter;
    }

    public Object getSource() {
        return source;
    }

    public BasedataControllerSourceEnum getSourceEnum() {
        return sourceEnum;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void addQFilter(QFilter filter) {
        qfilters.add(filter);
    }
}
