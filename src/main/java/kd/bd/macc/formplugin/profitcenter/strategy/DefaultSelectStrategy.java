/*
 * Builds selection-tree nodes one entity property at a time, for header fields, entry fields,
 * fields of an entry inside another entry, and base data fields. Each public method first asks the
 * IColsSelectStrategy filters (fixedFilter, filterPro, filterBaseDataPro) whether to keep the
 * property. It then creates a node whose id is the dotted path of parent ids plus the field name.
 * When showSubInfo() is true, fillBaseDataTree adds a further level for the fields of the
 * referenced base data type. Subclasses change the result only through these hooks.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class DefaultSelectStrategy implements IColsSelectStrategy {
	/**
	 * 默认需要所有基础资料
	 */
	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
			boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}
		TreeNode baseDataNode = null;
		// With sub attributes the id joins the outer entry, the entry and the field, e.g.
		// "entry.subentry.material"; without them the bare field name is the id, under the entry
		// node.
		if (needBaseDataSubAttr) {
			baseDataNode = getLowerTreeNode(parentNode, entryNode, pro);
		} else {
			baseDataNode = this.getTreeNode(entryNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
		}
		// 如果是辅助资料类型的,点开后不是基础资料
		if (pro instanceof FlexProp) {
			return baseDataNode;
		}
		// The default showSubInfo() is false, so DefaultSelectStrategy on its own never expands
		// base data.
		if (this.showSubInfo()) {
			this.fillBaseDataTree(baseDataNode, pro.getBaseEntityId(),pro);
		}
		return baseDataNode;
	}

	/**
	 * 默认需要所有基础资料
	 */
	@Override
	public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
		if (!filterBaseDataPro(pro)) {
			return null;
		}
		TreeNode baseDataNode = null;
		// Entry fields arrive here with true and get ids such as "entryentity.material"; header
		// fields arrive with false and keep their bare name under the root id.
		if (needBaseDataSubAttr) {
			baseDataNode = getLowerTreeNode(parentNode, pro);
		} else {
			baseDataNode = this.getTreeNode(parentNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
		}
		// 如果是辅助资料类型的,点开后不是基础资料
		if (pro instanceof FlexProp) {
			return baseDataNode;
		}
		if (this.showSubInfo()) {
			this.fillBaseDataTree(baseDataNode, pro.getBaseEntityId(),pro);
		}
		return baseDataNode;
	}

	private TreeNode getTreeNode(String parentId, IDataEntityProperty pro) {
		return this.getTreeNode(parentId, pro.getName(), pro.getDisplayName().getLocaleValue());
	}

	/**
	 * Adds one child for each chosen field of the referenced type, e.g. "material.number" under
	 * "material". The chosen set is the union of both getNeedColsOfBaseData results: by default
	 * that is null plus {"name","number"}, so those two are added.
	 */
	private void fillBaseDataTree(TreeNode baseDataNode, String baseDataNo, BasedataProp basedataProp) {
		if (StringUtils.isBlank(baseDataNo)) {
			return;
		}
		MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);
		Map<String, IDataEntityProperty> fields = type.getFields();
		Set<String> cols = this.getNeedColsOfBaseData(baseDataNo);
		Set<String> addCols = this.getNeedColsOfBaseData(baseDataNo, basedataProp);
		// Either result may be null; a null first set is replaced by the second, and a null second
		// set adds nothing.
		if (cols == null) {
			cols = addCols;
		} else if (addCols != null) {
			cols.addAll(addCols);
		}
		boolean isProfitCenter = false;
		// 限定属性为利润中心时,只展开利润中心和组织类型的子属性
		if (this instanceof TypeSelectStrategy && (((TypeSelectStrategy) this).getProperty() != null)) {
			IDataEntityProperty property = ((TypeSelectStrategy) this).getProperty();
			if (property instanceof BasedataProp) {
				if ("bd_profitcenter".equals(((BasedataProp) property).getBaseEntityId())) {
					isProfitCenter = true;
				}
			}
		}
		// An empty or null set makes every field a candidate, but only a TypeSelectStrategy adds
		// them, skipping multi-select base data. Under a profit-center constraint, only base data
		// pointing at bd_profitcenter or bos_org is kept.
		if (CadEmptyUtils.isEmpty(cols)) {
			for (Iterator iterator = fields.values().iterator(); iterator.hasNext();) {
				IDataEntityProperty pro = (IDataEntityProperty) iterator.next();
				// 类型选择的过滤一下
				if (!(this instanceof TypeSelectStrategy && fixedFilter(pro))) {
					continue;
				}
				if (isProfitCenter) {
					if (pro instanceof BasedataProp) {
						String baseEntityId = ((BasedataProp) pro).getBaseEntityId();
						if ("bd_profitcenter".equals(baseEntityId) || "bos_org".equals(baseEntityId)) {
							baseDataNode.addChild(this.getLowerTreeNode(baseDataNode, pro));
						}
					}
				} else {
					baseDataNode.addChild(this.getLowerTreeNode(baseDataNode, pro));
				}

			}
		} else {
			// Requested names the type lacks are skipped, as are multi-select base data fields.
			for (Iterator iterator = cols.iterator(); iterator.hasNext();) {
				String col = (String) iterator.next();
				IDataEntityProperty pro = fields.get(col);
				if(pro==null||!fixedFilter(pro)) {
					continue;
				}
				baseDataNode.addChild(this.getLowerTreeNode(baseDataNode, pro));
			}
		}
	}

	/**
	 * Parent id "entryentity" and field "material" give the id "entryentity.material"; the text is
	 * joined from the parent text in the same way.
	 */
	private TreeNode getLowerTreeNode(TreeNode baseDataNode, IDataEntityProperty pro) {
		String parentId = baseDataNode.getId();
		String parentText = baseDataNode.getText();
		return this.getTreeNode(parentId, parentId + "." + pro.getName(),
				parentText + "." + pro.getDisplayName());
	}
	/**
	 * The node is parented to the inner entry, but its id also carries the outer entry id, e.g.
	 * "entry.subentry.qty".
	 */
	private TreeNode getLowerTreeNode(TreeNode parentEntryNode,TreeNode entryNode, IDataEntityProperty pro) {
		String grandParentId = parentEntryNode.getId();
		String grandparentText = parentEntryNode.getText();
		String parentId = entryNode.getId();
		String parentText = entryNode.getText();
		return this.getTreeNode(parentId, grandParentId+"."+parentId + "." + pro.getName(),
				grandparentText+"."+parentText+ "." + pro.getDisplayName());
	}
	@Override
	public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {
		// The field must pass both the fixed multi-select rule and the strategy's own filterPro.
		if (!(fixedFilter(pro) && filterPro(pro))) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(root, (BasedataProp) pro, false);
		} else {
			node = this.getTreeNode(root.getId(), pro);
		}
		root.addChild(node);
	}

	@Override
	public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro) {
		if (!(fixedFilter(pro) && filterPro(pro))) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(entryNode, (BasedataProp) pro, true);
		} else {
			node = this.getLowerTreeNode(entryNode, pro);
		}
		entryNode.addChild(node);
	}
	@Override
	public void buildNode4Entry(TreeNode parentEntryNode,TreeNode entryNode, IDataEntityProperty pro) {
		if (!(fixedFilter(pro) && filterPro(pro))) {
			return;
		}
		TreeNode node = null;
		if (pro instanceof BasedataProp) {
			node = this.buildNode4BaseData(parentEntryNode,entryNode, (BasedataProp) pro, true);
		} else {
			node = this.getLowerTreeNode(parentEntryNode,entryNode,pro);
		}
		entryNode.addChild(node);
	}
}
