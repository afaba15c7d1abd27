/*
 * Walks all fields of one entity type and has an IColsSelectStrategy turn each kept field into
 * nodes under a root with id "0", optionally serialized to JSON. Header fields hang under the
 * root. Each entry gets one shared node, and an entry nested in another entry gets a node under
 * the outer one. nodeMap records the entry nodes already attached, so each entry is attached once.
 * existFields, secondDevelop and formulaCall take effect only if set before buildTree.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MetaHelper {
	private IColsSelectStrategy strategy;
	private MainEntityType meta;
	/**
	 * Names of fields to leave out of the tree; null leaves none out by this rule.
	 */
	private Set<String> existFields;
	private boolean secondDevelop;
	private boolean formulaCall;

	public boolean isSecondDevelop() {
		return secondDevelop;
	}

	public void setSecondDevelop(boolean secondDevelop) {
		this.secondDevelop = secondDevelop;
	}

	public boolean isFormulaCall() {
		return formulaCall;
	}

	public void setFormulaCall(boolean formulaCall) {
		this.formulaCall = formulaCall;
	}

	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		if (meta == null) {
			throw new KDBizException(this.getMsgMetaHelperError());
		}
		this.meta = meta;
		// Falls back to DefaultSelectStrategy, so strategy is never null after construction.
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}

	public Set<String> getExistFields() {
		return existFields;
	}

	public void setExistFields(Set<String> existFields) {
		this.existFields = existFields;
	}

	private String getMsgMetaHelperError() {
		return ResManager.loadKDString("MetaHelper传入的实体对象不能为空。", "MetaHelper_1", "macc-cad-business", new Object[0]);
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public MetaHelper(String metaNo) {
		this(null, metaNo);
	}

	public MetaHelper(MainEntityType meta) {
		this(null, meta);
	}

	private String getRootId() {
		return "0";
	}

	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(this.buildTree());
	}

	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>();
		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);
		IDataEntityType parent = null;
		Iterator iterator = allFields.values().iterator();
		Set<String> hideFields = getHideFields();
		meta.getName();

		while (iterator.hasNext()) {
			IDataEntityProperty pro = (IDataEntityProperty) iterator.next();
			// A field is skipped when it is in existFields or has no alias. Unless formulaCall is
			// set, it is also skipped when it is hidden, or when secondDevelop is on and the name
			// has no underscore: "amount" is dropped while "ab_amount" is kept.
			if (existFields != null && existFields.contains(pro.getName()) || !formulaCall
					&& (hideFields.contains(pro.getName()) || isSecondDevelop() && !pro.getName().contains("_"))
					|| StringUtils.isBlank(pro.getAlias())) {
				continue;
			}
			parent = pro.getParent();
			// The name goes to a TypeSelectStrategy just before the field's node is built, so its
			// filterPro accepts this field by name. This is not done when the constraint is a
			// date-time property.
			if (pro instanceof BasedataProp && strategy instanceof TypeSelectStrategy
					&& !(((TypeSelectStrategy) strategy).getProperty() instanceof DateTimeProp)) {
				((TypeSelectStrategy) strategy).setUnLimitFieldName(pro.getName());
			}
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				if(strategy.filterEntryPro((EntryType) parent)) {
					// A node made on an entry's first field enters nodeMap and the root only after
					// buildNode4Entry runs; later fields of that entry reuse it.
					TreeNode entryNode = getEntryNode(nodeMap, parent);
					strategy.buildNode4Entry(entryNode, pro);
					//可能n个属性的单据体都只会生成一个父节点
					if(!nodeMap.containsKey(entryNode.getId())) {
						nodeMap.put(entryNode.getId(),entryNode);
						root.addChild(entryNode);
					}
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType) parent.getParent();
				// Only the inner entry is checked with filterEntryPro; the outer entry node is
				// attached regardless.
				if(strategy.filterEntryPro((EntryType) parent)) {
					TreeNode subEntryNode = getEntryNode(nodeMap, parent);
					TreeNode entryNode = getEntryNode(nodeMap, grandParent);
					// The outer entry may have no node yet (its own fields all skipped), so it is
					// registered and attached to the root here too.
					if(!nodeMap.containsKey(entryNode.getId())) {
						nodeMap.put(entryNode.getId(),entryNode);
						root.addChild(entryNode);
					}
					strategy.buildNode4Entry(entryNode,subEntryNode, pro);
					//可能n个属性的单据体都只会生成一个父节点
					if(!nodeMap.containsKey(subEntryNode.getId())) {
						nodeMap.put(subEntryNode.getId(),subEntryNode);
						entryNode.addChild(subEntryNode);
					}
				}
			}
		}

		return root;
	}

	/**
	 * Entry nodes are keyed by entry name; a new node starts opened with the root id as parent,
	 * and the caller stores it.
	 */
	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			entryNode = strategy.getTreeNode(this.getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}
		return entryNode;
	}

	/**
	 * Fixed field names hidden from the tree unless formulaCall is set.
	 */
	private Set<String> getHideFields() {
		meta.getName();
		Set<String> hideFields = new HashSet<>(20);
		hideFields.add("creator");
		hideFields.add("modifier");
		hideFields.add("auditor");
		hideFields.add("billstatus");
		hideFields.add("name");
		hideFields.add("remark");

		return hideFields;

	}
}
