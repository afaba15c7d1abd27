/* Stand-in for the platform: the tree view of a tree list whose plugins bring none: binds the
 * plugins, builds the root and the tree toolbar. */
package kd.bos.list;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;

public class StandardTreeListView extends AbstractTreeListView implements ClickListener {
    private ListViewPluginProxy proxy;

    @Override
    public void initialize(IListView view, TreeView treeView) {
        super.initialize(view, treeView);
        proxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        proxy.setTreeListView(this);
        for (String key : new String[] {"btnnew", "btnedit", "btndel"}) {
            view.getControl(key).addClickListener(this);
        }
        if (getTreeModel().getRoot() == null) {
            proxy.fireInitializeTree();
            if (getRoot() != null) {
                treeView.addNode(getRoot());
            }
        }
        treeView.setRootVisible(getTreeModel().isRootVisable());
        proxy.fireSetCustomerParam();
        proxy.fireInitTreeToolbar();
    }

    @Override
    public void click(EventObject evt) {
        proxy.fireTreeToolbarClick(evt);
    }
}
