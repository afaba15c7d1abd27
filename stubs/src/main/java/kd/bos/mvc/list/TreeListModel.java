/* Stand-in for the platform: the model of a group tree: root, current node and tree filters; group
 * nodes come from the stored records of the group entity. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final MainEntityType groupType;
    private IPageCache cache;
    private ListViewPluginProxy pluginProxy;
    private TreeNode root;
    private Object currentNodeId;
    private String textFormat = "{name}";
    private final List<QFilter> treeFilter = new ArrayList<>();

    public TreeListModel(String pageId, MainEntityType groupType) {
        this.pageId = pageId;
        this.groupType = groupType;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setPluginProxy(ListViewPluginProxy pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    /** How node texts are built from "{code}" and "{name}". */
    public String getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public boolean isRootVisable() {
        return true;
    }

    /** The clicked node; the root until a node is clicked. */
    @Override
    public Object getCurrentNodeId() {
        return currentNodeId != null || root == null ? currentNodeId : root.getId();
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** The group field of the listed entity that points at this tree's group entity. */
    @Override
    public GroupProp getGroupProp() {
        IListModel listModel = ((IListView) pluginProxy.getView()).getListModel();
        for (IDataEntityProperty prop : listModel.getDataEntityType().getProperties()) {
            if (prop instanceof GroupProp && groupType.getName().equals(((GroupProp) prop).getBaseEntityId())) {
                return (GroupProp) prop;
            }
        }
        return null;
    }

    @Override
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    @Override
    public List<TreeNode> getGroupNodes(Object nodeId) {
        String parentField = null;
        for (IDataEntityProperty prop : groupType.getProperties()) {
            if (prop instanceof ParentBasedataProp) {
                parentField = prop.getName();
            }
        }
        boolean hasNumber = groupType.getProperties().get("number") != null;
        String select = "id,name" + (hasNumber ? ",number" : "") + (parentField == null ? "" : "," + parentField);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(groupType.getName(), select, treeFilter.toArray(new QFilter[0]),
                hasNumber ? "number" : null)) {
            long parent = parentField == null ? 0L : row.getLong(parentField);
            String text = textFormat.replace("{name}", String.valueOf(row.getString("name")))
                    .replace("{code}", hasNumber ? String.valueOf(row.getString("number")) : "");
            nodes.put(row.getString("id"), new TreeNode(parent == 0L ? root.getId() : String.valueOf(parent), row.getString("id"), text));
        }
        List<TreeNode> children = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
            if (node.getParentid().equals(String.valueOf(nodeId))) {
                children.add(node);
            }
        }
        return children;
    }

    /** Asks the plugins for the node's children and puts them under the node. */
    @Override
    public void refreshNode(Object nodeId) {
        List<TreeNode> children = pluginProxy.fireRefreshNode(nodeId).getChildNodes();
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(nodeId));
        if (node != null) {
            node.setChildren(children);
        }
    }

    /** Deletes the stored groups; the result lists the deleted pks. */
    @Override
    public IOperationResult deleteGroup(Object[] ids) {
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i] instanceof String && ((String) ids[i]).matches("-?\\d+") ? Long.valueOf((String) ids[i]) : ids[i];
        }
        return OperationServiceHelper.executeOperate("delete", groupType.getName(), pks, OperateOption.create());
    }

    @Override
    public void deleteNode(TreeNode node, boolean deleteChildren) {
        TreeNode parent = root == null ? null : root.getTreeNode(node.getParentid());
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().removeIf(n -> n.getId().equals(node.getId()));
        }
    }
}
