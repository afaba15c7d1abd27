/* Stand-in for the platform: base of tree list views: holds the list view, the tree control, the
 * tree model and its root. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected TreeView treeView;
    protected ITreeModel treeModel;
    protected TreeNode root;

    @Override
    public void initialize(IListView view, TreeView treeView) {
        this.view = view;
        this.treeView = treeView;
    }

    public TreeNode getRoot() {
        return getTreeModel().getRoot();
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    /** A model over the group entity of the listed entity's group field (else the entity itself). */
    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            MainEntityType type = view.getListModel().getDataEntityType();
            GroupProp group = (GroupProp) type.getProperties().stream().filter(p -> p instanceof GroupProp).findFirst().orElse(null);
            TreeListModel model = new TreeListModel(view.getPageId(), group == null ? type : group.getComplexType());
            model.setCache(view.getService(IPageCache.class));
            model.setPluginProxy((ListViewPluginProxy) view.getService(FormViewPluginProxy.class));
            treeModel = model;
        }
        return treeModel;
    }

    /** Shows the node again with its current children. */
    @Override
    public void refreshTreeNode(String nodeId) {
        TreeNode node = getRoot().getTreeNode(nodeId, 20);
        if (node != null) {
            treeView.updateNode(node);
        }
    }
}
