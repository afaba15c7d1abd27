/* Stand-in for the platform: the model of a list's group tree. */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    boolean isRootVisable();

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    GroupProp getGroupProp();

    List<QFilter> getTreeFilter();

    /** The stored groups under nodeId that pass the tree filters, built into nodes. */
    List<TreeNode> getGroupNodes(Object nodeId);

    void refreshNode(Object nodeId);

    IOperationResult deleteGroup(Object[] ids);

    void deleteNode(TreeNode node, boolean deleteChildren);
}
