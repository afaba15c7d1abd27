/* Stand-in for the platform: an open list: its entity, selected rows, filter container state, the
 * filter of the clicked tree node and its tree list view. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private ControlFilters controlFilters = new ControlFilters();
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private QFilter nodeFilter;
    private ITreeListView treeListView;

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected FormViewPluginProxy createProxy() {
        return new ListViewPluginProxy(this);
    }

    @Override
    public ListViewPluginProxy getProxy() {
        return (ListViewPluginProxy) proxy;
    }

    /** The listed entity (the bill form id of the show parameter). */
    @Override
    public IListModel getListModel() {
        return () -> getModel().getDataEntityType();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void setControlFilters(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public void setCommonFilterColumns(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public QFilter getNodeFilter() {
        return nodeFilter;
    }

    public void setNodeFilter(QFilter nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }
}
