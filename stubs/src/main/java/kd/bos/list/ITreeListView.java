/* Stand-in for the platform: the tree part of a tree list. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    void initialize(IListView view, TreeView treeView);

    ITreeModel getTreeModel();

    TreeView getTreeView();

    void refreshTreeNode(String nodeId);
}
