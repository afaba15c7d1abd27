/* Stand-in for the platform: base of tree list plugins; the plain part builds the root, loads the
 * group nodes of a node and filters the list by the clicked node. */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class StandardTreeListPlugin extends AbstractListPlugin {
    /** The id of the root node of every group tree. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    protected ITreeListView treeListView;

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView == null ? null : treeListView.getTreeModel();
    }

    public void createTreeListView(CreateTreeListViewEvent e) {
    }

    /** Builds the root "全部" when the model has none. */
    public void initializeTree(EventObject e) {
        if (getTreeModel().getRoot() == null) {
            getTreeModel().setRoot(new TreeNode("", ROOT_ID, "全部", true));
        }
    }

    public void setCustomerParam(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void treeToolbarClick(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
        e.setChildNodes(getTreeModel().getGroupNodes(e.getNodeId()));
    }

    /** The list is filtered by the clicked node from now on. */
    public void treeNodeClick(TreeNodeEvent e) {
        ((ListView) getView()).setNodeFilter(nodeClickFilter());
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** The filters built for the current node, joined by and; null when there are none. */
    protected QFilter nodeClickFilter() {
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(this, getTreeModel().getCurrentNodeId());
        buildTreeListFilter(e);
        QFilter filter = null;
        for (QFilter f : e.getQFilters()) {
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }

    /** The parameter of a new group of formId under nodeId; closing it calls back actionId. */
    protected BillShowParameter createFormShowParameter(String formId, String nodeId, String actionId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setAppId(getView().getFormShowParameter().getAppId());
        parameter.setCustomParam("tree_node_id", nodeId);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        return parameter;
    }
}
