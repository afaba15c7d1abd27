/* Stand-in for the platform: the plugins of a list view; fires the tree events on the tree list
 * plugins. */
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private ITreeListView treeListView;

    public ListViewPluginProxy(IFormView view) {
        super(view);
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
        fireTree(p -> p.setTreeListView(treeListView));
    }

    public ITreeListView fireCreateTreeListView() {
        CreateTreeListViewEvent e = new CreateTreeListViewEvent(this);
        fireTree(p -> p.createTreeListView(e));
        return e.getView();
    }

    public void fireInitializeTree() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.initializeTree(e));
    }

    public void fireSetCustomerParam() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.setCustomerParam(e));
    }

    public void fireInitTreeToolbar() {
        EventObject e = new EventObject(this);
        fireTree(p -> p.initTreeToolbar(e));
    }

    public void fireTreeToolbarClick(EventObject e) {
        fireTree(p -> p.treeToolbarClick(e));
    }

    public RefreshNodeEvent fireRefreshNode(Object nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        fireTree(p -> p.refreshNode(e));
        return e;
    }

    public void fireTreeNodeClick(TreeNodeEvent e) {
        fireTree(p -> p.treeNodeClick(e));
    }
}
