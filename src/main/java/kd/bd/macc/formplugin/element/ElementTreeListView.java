/*
 * Tree view that ElementTreeListPlugin installs on its list page. On initialize it gets the plugin
 * proxy, registers itself with that proxy and hooks the tree toolbar buttons. It builds the tree
 * model lazily over cad_element metadata, and has plugins create the root if none is cached. It
 * then fires the custom-parameter and toolbar-init events, which reach the plugin's
 * initTreeToolbar. refreshTreeNode re-renders one node and restores the focus.
 */
package kd.bd.macc.formplugin.element;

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
 * 成本要素树形视图
 *
 *
 */
public class ElementTreeListView extends AbstractTreeListView implements ClickListener {

    private ListViewPluginProxy pluginProxy;



    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        // The proxy is kept so button clicks and tree events can be forwarded to the list plugins.
        pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        pluginProxy.setTreeListView(this);

        // Buttons absent from the view are skipped by addButtonClickListener.
        addButtonClickListener("btnnew", "btnedit", "btndel");

        treeModel = getTreeModel();
        root = treeModel.getRoot();
        // With no root in the model, plugins build it through fireInitializeTree; it is added to
        // the control only if one was produced.
        if (root == null) {
            pluginProxy.fireInitializeTree();
            root = treeModel.getRoot();
            if (root != null) {
                tv.addNode(root);
            }
            treeModel.setRoot(root);
        }
        if (!treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }

        pluginProxy.fireSetCustomerParam();//listview插件触发自定义树形参数

        pluginProxy.fireInitTreeToolbar(); // 初始化工具栏 定义 事件
    }

    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button) view.getControl(ctlKey);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }
    }

    /**
     * Clicks from all three tree toolbar buttons are forwarded unchanged to the plugins' tree
     * toolbar handler.
     */
    public void click(EventObject e) {
        // 树形的工具栏按钮，走独立的插件触发方法
        pluginProxy.fireTreeToolbarClick(e);
    }
    @Override
    public void refreshTreeNode(String nodeId) {
        // Returns without any change when the node cannot be found under the root.
        TreeNode node=getRoot().getTreeNode(nodeId, 20);
        if(node==null) {
            return;
        }

        List<TreeNode> childNodes=node.getChildren();
        // An empty child list is replaced with null before the update; a null list is left as is.
        if(childNodes!=null&&childNodes.size()==0) {
            node.setChildren(null);
        }
        getTreeView().updateNode(node);

        // If a node was focused, it is refocused from a node rebuilt from the stored state;
        // otherwise the refreshed node takes the focus.
        Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
        if(focusNode==null) {
            getTreeView().focusNode(node);
            return;
        }else {
            String parentId = (String) focusNode.get("parentid");
            String id = (String) focusNode.get("id");
            String text = (String) focusNode.get("text");
            TreeNode node4Focus = new TreeNode(parentId, id, text);
            getTreeView().focusNode(node4Focus);
        }

    }
    @Override
    public ITreeModel getTreeModel() {
        // Created once over cad_element metadata and wired to the page cache and plugin proxy;
        // later calls return the same instance.
        if (treeModel == null) {
            MainEntityType groupType = EntityMetadataCache.getDataEntityType("cad_element");
            treeModel = new TreeListModel(view.getPageId(), groupType);

            IPageCache pageCache = view.getService(IPageCache.class);
            ((TreeListModel) treeModel).setCache(pageCache);

            ((TreeListModel) treeModel)
                    .setPluginProxy((ListViewPluginProxy) view.getService(FormViewPluginProxy.class));
        }

        return treeModel;
    }
}
