/*
 * Tree view for the profit center group list that hands tree setup, toolbar initialization and
 * toolbar button clicks to the list's plugin proxy, so plugins such as the group list decide the
 * tree's content. The tree model is created lazily for the group entity, and initialize wires the
 * proxy before any plugin event is fired. Refreshing a node pushes it back to the client and
 * restores the user's focus.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

/**
 * 利润中心分组树
 *
 */
public class ProfitCenterTreeListView extends AbstractTreeListView implements ClickListener {
    /**
     * Plugin proxy of the list view, set in initialize; every toolbar click and each fired tree
     * event goes through it.
     */
    private ListViewPluginProxy pluginProxy;

    /**
     * Order matters: the proxy must know this view before fireInitializeTree runs, and the root is
     * read from the model again only after plugins had the chance to build it.
     */
    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        this.pluginProxy = (ListViewPluginProxy)view.getService(FormViewPluginProxy.class);
        this.pluginProxy.setTreeListView(this);
        this.addButtonClickListener("btnnew", "btnedit", "btndel");
        this.treeModel = this.getTreeModel();
        this.root = treeModel.getRoot();
        if (this.root == null) {
            // With no root yet, plugins are asked to build one; the root found afterwards,
            // possibly still null, is stored back on the model.
            this.pluginProxy.fireInitializeTree();
            this.root = treeModel.getRoot();
            if (this.root != null) {
                tv.addNode(this.root);
            }

            treeModel.setRoot(this.root);
        }

        if (!treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }

        this.pluginProxy.fireSetCustomerParam();
        this.pluginProxy.fireInitTreeToolbar();
    }

    /**
     * Keys without a matching control are skipped, so absent toolbar buttons raise no error.
     */
    private void addButtonClickListener(String... ctlKeys) {
            String[] keys = ctlKeys;
            int count = ctlKeys.length;

            for (int i = 0; i < count; ++i) {
                String ctlKey = keys[i];
                Button btn = (Button)this.view.getControl(ctlKey);
                if (btn != null) {
                    btn.addClickListener(this);
                }
            }
    }

    public void click(EventObject evt) {
        this.pluginProxy.fireTreeToolbarClick(evt);
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        // Nodes not found under the current root are ignored.
        TreeNode node = this.getRoot().getTreeNode(nodeId, 20);
        if (node == null) {
            return;
        }
        List<TreeNode> childNodes = node.getChildren();
        // An empty child list is replaced with null before the node is sent to the tree view.
        if (childNodes != null && childNodes.size() == 0) {
            node.setChildren(null);
        }
        this.getTreeView().updateNode(node);
        // When the tree state records a focused node, focus is put back on it by rebuilding a node
        // from its parentid, id and text; otherwise the refreshed node gets focus.
        Map<String,Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
        if (null==focusNode) {
            getTreeView().focusNode(node);
        }else {
            String parentId = (String)focusNode.get("parentid");
            String id = (String)focusNode.get("id");
            String text = (String)focusNode.get("text");
            TreeNode node4Focus = new TreeNode(parentId, id, text);
            getTreeView().focusNode(node4Focus);
        }
    }

    /**
     * Created once per view for the bd_profitcentergroup entity, sharing the page cache and plugin
     * proxy; later calls return the same instance.
     */
    @Override
    public ITreeModel getTreeModel() {
        if (this.treeModel == null) {
            MainEntityType groupType = EntityMetadataCache
                .getDataEntityType("bd_profitcentergroup");// 添加根据类型实例化树对象
            this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
            IPageCache pageCache = this.view.getService(IPageCache.class);
            ((TreeListModel)this.treeModel).setCache(pageCache);
            ((TreeListModel)this.treeModel).setPluginProxy((ListViewPluginProxy)this.view.getService(FormViewPluginProxy.class));
        }

        return this.treeModel;
    }
}
