/* Stand-in for the platform: a tree control: the nodes added and updated, root visibility and the focused node. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNode> updatedNodes = new ArrayList<>();
    private boolean rootVisible = true;

    public TreeState getTreeState() {
        return treeState;
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    /**
     * Here addNode only appends the node to a list that getNodes returns, whereas the platform's
     * TreeView sends the node to the tree on the client.
     */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void updateNode(TreeNode node) {
        updatedNodes.add(node);
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<TreeNode> getUpdatedNodes() {
        return updatedNodes;
    }

    /** The client state of the tree: the focused node as id/parentid/text. */
    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }
    }
}
