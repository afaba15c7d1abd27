/*
 * Declares the hooks that decide which entity fields become selection-tree nodes and how those
 * nodes are built. The defaults keep every field except multi-select base data and never expand
 * base data.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public interface IColsSelectStrategy {
	/**
	 * 多选基础资料不参与选择
	 */
	public default boolean fixedFilter(IDataEntityProperty pro) {
		if (pro instanceof MulBasedataProp) {
			return false;
		}
		return true;
	}

	/**
	 * 是否保留对应的基础资料
	 */
	public default boolean filterBaseDataPro(BasedataProp pro) {
		return true;
	}

	/**
	 * 是否展示基础资料的子属性
	 */
	public default boolean showSubInfo() {
		return false;
	}

	/**
	 * 是否保留该单据体下的属性
	 */
	public default boolean filterEntryPro(EntryType pro) {
		return true;
	}

	/**
	 * 是否保留当前属性节点
	 */
	public default boolean filterPro(IDataEntityProperty pro) {
		return true;
	}

	/**
	 * 如果不显示基础资料下子属性不需要管这个
	 */
	public default Set<String> getNeedColsOfBaseData(String baseDataNo) {
		return null;
	}
    /*
     * 额外需要的属性
     */
	public default Set<String> getNeedColsOfBaseData(String baseDataNo,BasedataProp basedataProp ) {
		Set<String> cols = new HashSet<String>();
		cols.add("name");
		cols.add("number");
		return cols;
	}

	/**
	 * This is where every node is created, so overriding it changes all nodes a strategy builds.
	 */
	public default TreeNode getTreeNode(String parentId, String id, String text) {
		return new TreeNode(parentId, id, text);
	}

	public void buildNode4Head(TreeNode root, IDataEntityProperty pro);

	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);
	/**
	 * 二级单据时生成二级节点
	 */
	public default void buildNode4Entry(TreeNode parentEntryNode,TreeNode entryNode, IDataEntityProperty pro) {
		buildNode4Entry(entryNode, pro);
	}

	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr);

	/**
	 * The default treats entryNode as the parent and drops parentNode.
	 */
	public default TreeNode buildNode4BaseData(TreeNode parentNode,TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		return this.buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
	}

}
