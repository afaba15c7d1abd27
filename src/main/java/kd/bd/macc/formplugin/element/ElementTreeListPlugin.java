/*
 * Runs a list page whose left tree shows every cad_element record under a fixed "全部" root, and
 * whose right list is filtered by the focused element. It installs ElementTreeListView as the tree
 * view and rebuilds the tree's children on each refresh. If the focused element no longer exists,
 * focus moves back to the root. The filter, the bill form parameters and the column visibility all
 * read the focused node from the tree state, and a focused root means no specific element. It also
 * stops disabling sub-elements that still carry default values, and stops "tblnew" while the root
 * is focused.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.TreeView.TreeState;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 成本要素树插件
 *
 *
 */
public class ElementTreeListPlugin extends StandardTreeListPlugin implements AfterSearchClickListener {


    /**
     * Id of the synthetic "全部" root node. Wherever the focused node's id equals it, the code
     * treats the selection as no specific element: no list filter, no element custom params, and
     * "tblnew" is refused.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";//默认全部id
    /**
     * 授权
     */
    protected static final String BARITEM_ASSIGNPERM = "baritem_assignperm";
    /**
     * 复制授权
     */
    protected static final String BARITEM_COPYPERM = "btn_copyperm";
    /**
     * 分配用户组
     */
    protected static final String BARITEM_BATCHGROUP = "btn_batchgroup";
    /**
     * 分享
     */
    protected static final String BARITEM_SHARE = "tbn_share";

    /**
     * One view instance per plugin instance, handed to the framework in createTreeListView.
     */
    private ElementTreeListView treeListView = new ElementTreeListView();

    /**
     * 重写createTreeListView，使用自己定义的一个TreeListView
     *
     * @param e
     */
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        // Replaces the view set by the super call, so tree initialization, tree toolbar clicks and
        // node refresh go through ElementTreeListView.
        e.setView(treeListView);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        TreeView tree = ((TreeView)getView().getControl("treeview"));
        if (null != tree) {
            // Focusing the root on first load leaves the list unfiltered, because nodeClickFilter
            // returns null for the root id.
            tree.focusNode(new TreeNode("", ID_ROOTNODE, ResManager.loadKDString("全部", "ElementTreeListPlugin_0", "bos-permission-formplugin", new Object[0]), true));

        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
        // Registers this plugin as the after-search listener; its click(SearchClickEvent) body is
        // empty, so search clicks add no behaviour here.
        fc.addAfterSearchClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        getView().setVisible(Boolean.TRUE, new String[]{"btnnew", "btnedit", "btndel", "searchap"});

    }


    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        // All elements are always loaded as children of the root, whatever node the event names,
        // because the root's id is passed rather than the event's node.
        e.setChildNodes(this.loadAppNodes(root.getId()));

        TreeView treeView = (TreeView)this.getControl("treeview");
        if (null != treeView) {
            TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            if (null != focusNode && !ID_ROOTNODE.equals(focusNode.get("id"))) {
                // If the focused element was deleted, focus falls back to the root, so the filter
                // and the bill parameters never use a missing id.
                boolean isExists = QueryServiceHelper.exists("cad_element", focusNode.get("id"));
                if (!isExists) {
                    treeView.focusNode(new TreeNode("", ID_ROOTNODE, ResManager.loadKDString("全部", "ElementTreeListPlugin_0", "bos-permission-formplugin", new Object[0]), true));

                }
            }
        }
    }


    /**
     * 加载成本要素节点数据
     *
     * @param currNodeId 当前节点
     * @return 子节点集合
     */
    private List<TreeNode> loadAppNodes(String currNodeId) {
        // Indexes nodes by id so the loop below can attach each node to its parent.
        Map<String, TreeNode> allNodes = new HashMap<>(16);

        List<TreeNode> nodes = this.getReTreeData(currNodeId);
        for (TreeNode node : nodes) {
            allNodes.put(node.getId(), node);
        }

        // Every node from getReTreeData has parentid currNodeId, so a node is linked only when
        // some loaded element's id equals currNodeId. The returned list still holds all nodes, in
        // number order.
        for (TreeNode node : allNodes.values()) {
            TreeNode parentNode = allNodes.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return nodes;
    }

    private List<TreeNode> getReTreeData(String currNodeId) {
        List<TreeNode> nodes = new ArrayList();
        // Loads every element with no filter, sorted by number ascending; currNodeId only sets
        // each node's parentid.
        DynamicObjectCollection eles = QueryServiceHelper.query("cad_element", "id,number,name", new QFilter[0], "number asc");
        Iterator eleIterator = eles.iterator();

        while(eleIterator.hasNext()) {
            DynamicObject ele = (DynamicObject)eleIterator.next();
            TreeNode node = new TreeNode();
            node.setText(ele.getString("name"));
            node.setParentid(currNodeId);
            node.setId(ele.getString("id"));
            nodes.add(node);
        }

        return nodes;
    }


    @Override
    protected QFilter nodeClickFilter() {
        QFilter resultFilter = super.nodeClickFilter();
        TreeView treeView = (TreeView)this.getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // An empty or root focus returns null instead of the inherited filter, which shows all
        // rows.
        if (!StringUtils.isEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
            // Default filter used when the element has no detail rows, so the list shows only rows
            // whose type is "-1" rather than everything.
            QFilter groupFilter = new QFilter("type", "=", "-1");
            // The focused id must parse as a long; a non-numeric id throws NumberFormatException
            // here.
            DynamicObjectCollection details = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[]{new QFilter("element", "=", Long.parseLong(focusNodeId))});
            if (details != null && !details.isEmpty()) {
                List<Object> subIds = new ArrayList();
                details.forEach((s) -> {
                    subIds.add(s.get("subelement"));
                });
                // Example: element 100 with detail rows whose subelement values are 7 and 9 gives
                // the filter id in (7, 9), combined with the inherited filter.
                if (Utils.isListNotEmpty(subIds)) {
                    groupFilter = new QFilter("id", "in", subIds);
                }
                return this.addFilter(resultFilter, groupFilter);
            } else {
                return this.addFilter(resultFilter, groupFilter);
            }
        } else {
            return null;
        }
    }
    /**
     * Combines the two filters with AND; when the inherited filter is null, the group filter is
     * used alone.
     */
    private QFilter addFilter(QFilter resultFilter, QFilter groupFilter) {
        if (resultFilter == null) {
            resultFilter = groupFilter;
        } else {
            resultFilter = resultFilter.and(groupFilter);
        }

        return resultFilter;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        //在停用成本要素时，报错提醒
        if ("disable".equals(operate.getOperateKey())) {
            ListView view = (ListView)this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            if (selectedRows != null && selectedRows.size() != 0) {
                Object[] pkValues = selectedRows.getPrimaryKeyValues();
                // Selected rows are sub-elements. Any default-value definition that references one
                // of them cancels the whole disable operation.
                DynamicObjectCollection defCollection = QueryServiceHelper.query("cad_subelementdef", "subelement.number,subelement.name,useorg.id,useorg.name", new QFilter[]{new QFilter("subelement", "in", pkValues)});
                if (defCollection != null && !defCollection.isEmpty()) {
                    StringBuilder tipBuilder = new StringBuilder();
                    Iterator defIterator = defCollection.iterator();


                    // The outer loop runs exactly once: the inner loop builds one message line per
                    // definition row, then the operation is cancelled and the loop exits.
                    while(true) {
                        while(defIterator.hasNext()) {
                            DynamicObject def = (DynamicObject)defIterator.next();
                            String subNumber = def.getString("subelement.number");
                            String subName = def.getString("subelement.name");
                            long orgId = def.getLong("useorg.id");
                            String tip;
                            // A useorg id of 0 means the default is global, so the global message
                            // is used; otherwise the message names the organization.
                            if (orgId == 0L) {
                                tip = String.format(ResManager.loadKDString("禁用失败，成本子要素“%1$s/%2$s”设置了全局默认值，请先取消默认值，再进行禁用。", "ElementTreeListPlugin_4", "bd-macc-formplugin", new Object[0]), subNumber, subName);
                            } else {
                                String orgName = def.getString("useorg.name");
                                tip = String.format(ResManager.loadKDString("禁用失败，成本子要素“%1$s/%2$s”在组织“%3$s”中设置了默认值，请先取消默认值，再进行禁用。", "ElementTreeListPlugin_5", "bd-macc-formplugin", new Object[0]), subNumber, subName, orgName);
                            }

                            tipBuilder.append(tip);
                            tipBuilder.append("\n");
                        }

                        args.setCancel(true);
                        // trim drops the trailing newline added after the last line.
                        this.getView().showTipNotification(tipBuilder.toString().trim());
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);


        TreeView treeView = (TreeView)this.getControl("treeview");
        TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        String itemKey = e.getItemKey();
        // New is refused while the root is focused, since beforeShowBill can only pass element
        // parameters for a specific element.
        if (null != focusNode && ID_ROOTNODE.equals(focusNode.get("id")) && "tblnew".equals(itemKey)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体成本要素值。", "ElementTreeListPlugin_1", "bd-macc-formplugin", new Object[0]));
        }
    }


    public void click(SearchClickEvent e) {

    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        // Switching on a String throws NullPointerException if the item key is null.
        switch (e.getItemKey()) {
            case "tblrefresh":
                // 刷新缓存问题
                BillList billList = (BillList) this.getControl("billlistap");
                billList.clearSelection();
                // Clearing the selection before the reload means no previously selected row stays
                // marked after refresh.
                billList.refreshData();
                break;
            case "tblsetdefault":
                // 设置默认成本子要素值
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cad_subelementdefset");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // "createOrg" is only read here; the use-organization parameter is passed only
                // when that page-cache entry exists.
                if (getPageCache().get("createOrg") != null) {
                    formShowParameter.setCustomParam("useorg", getPageCache().get("createOrg"));
                }
                this.getView().showForm(formShowParameter);
                break;
            case "bar_delete":
                break;
            default:
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter bsp = e.getParameter();
        Map<String, Object> focusNode = getTreeData();
        Long elementId = null;
        if (null != focusNode && !ID_ROOTNODE.equals(focusNode.get("id"))) {
            // A focused node without an id yields 0L rather than null, so the load below still
            // runs. Example: id "123" becomes 123L.
            elementId = Optional.ofNullable(focusNode.get("id")).map((s) -> {
                return Long.parseLong(s.toString());
            }).orElse(0L);

        }
        if (null != elementId) {
            // Passes the element id, its elementtype primary key and its type string to the bill
            // form as custom params.
            DynamicObject ele = BusinessDataServiceHelper.loadSingle(elementId, "cad_element");
            String type = ele.getString("type");
            Object elementtype = ele.getDynamicObject("elementtype").getPkValue();
            bsp.setCustomParam("element", elementId);
            bsp.setCustomParam("elementtype", elementtype);
            bsp.setCustomParam("type", type);
        }
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if (null != row) {
            bsp.setCustomParam("subId", row.getPrimaryKeyValue());
            // Unless the type param equals "", the selected sub-element's own type replaces it.
            if (!"".equals(bsp.getCustomParam("type"))) {
                DynamicObject subEle = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "cad_subelement");
                String type = subEle.getString("type");
                bsp.setCustomParam("type", type);
            }
        }

        // The bill form always opens as a modal dialog.
        bsp.getOpenStyle().setShowType(ShowType.Modal);

    }
    /**
     * 动态隐藏基准成本
     *
     * @param args
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Hides the supmaterielcount column unless the element type is empty or "002". Example:
        // type "001" hides it, "002" keeps it, and a root focus leaves type "" and keeps every
        // column.
        Map<String, Object> focusNode = getTreeData();
        Long elementId = null;
        String type = "";
        if (null != focusNode && !ID_ROOTNODE.equals(focusNode.get("id"))) {
            elementId = Optional.ofNullable(focusNode.get("id")).map((s) -> {
                return Long.parseLong(s.toString());
            }).orElse(0L);
        }
        if (null != elementId) {
            DynamicObject ele = QueryServiceHelper.queryOne("cad_element", "type", new QFilter[]{new QFilter("id", "=", elementId)});
            type = ele == null ? "" : ele.getString("type");
        }
        if(!"".equals(type)&&!type.equals("002")){
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn column : listColumns) {
                // Columns are matched by their toString() value against the column key.
                if (column.toString().equals("supmaterielcount")) {
                    column.setVisible(0);
                }
            }
        }

    }


    /**
     * 获取树形的成本要素信息
     *
     * @return
     */
    private Map<String, Object> getTreeData() {
        // Returns the focused node's state map, or null when the tree control is absent; callers
        // treat null like a root focus.
        TreeView treeView = (TreeView)this.getControl("treeview");
        if (null == treeView) {
            return null;
        } else {
            TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            return focusNode;
        }
    }


}
