/*
 * Drives a list of profit centers whose left tree holds only enabled, status C, stdpcg-type profit
 * center groups under a fixed root id. Choosing a tree node filters the list to that group's
 * profit centers, while the root shows all of them. The list is further limited to records whose
 * creating org is one the user may access, or a superior of one. The tree toolbar opens a modal
 * group form to add or edit a group, and deletes a group only when it has no subgroups and no
 * profit centers. List deletion runs in two steps: itemClick asks for confirmation under the id
 * confirmDelete, and confirmCallBack deletes the rows that no other data references. Opening is
 * cancelled in favour of a license notice when the profit center license check fails.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.macc.common.helper.ProfitCenterHelper;
import kd.bd.macc.common.utils.CadBgParamUtils;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.formplugin.base.BaseBizOrgTreeList;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.utils.DbTypeConverter;

/**
 * <p>利润中心列表插件，左树为标准利润中心组</p>
 */
public class ProfitCenterList extends BaseBizOrgTreeList implements AfterSearchClickListener {
    /**
     * 根节点
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    @Override
    public void initializeTree(EventObject e) {
        // Hides the flexpanelap1 panel once the base class has set up the tree.
        super.initializeTree(e);
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
    }

    @Override
    public void setTreeListView(ITreeListView treeListView) {
        super.setTreeListView(treeListView);
        // Relabels the tree root with the localized standard profit center group caption; a model
        // without a root is left as it is.
        if (treeListView.getTreeModel().getRoot() != null) {
            treeListView.getTreeModel().getRoot().setText(ResManager.loadKDString("标准利润中心组", "ProfitCenterList_0", "bd-macc-formplugin"));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // When this list runs as the generic bos_listf7 selector, no org restriction is added and
        // the incoming filters stay unchanged.
        if ("bos_listf7".equals(((ListShowParameter) this.getView().getFormShowParameter()).getFormId())) {
            return;
        }
        List<Long> createOrgs = new ArrayList<>(10);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        List<QFilter> orgFilters = new ArrayList<>(10);
        // Each filter on a createorg sub-field is taken out of the list filters and rebuilt
        // against bos_org by stripping the createorg. prefix. For example, createorg.number = 1001
        // becomes number = 1001, so the user's org criteria pick orgs rather than list rows.
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (qFilter.getProperty().contains("createorg.")) {
                orgFilters.add(new QFilter(qFilter.getProperty().replaceAll("createorg.", ""), qFilter
                        .getCP(), qFilter.getValue()));
                iterator.remove();
            }
        }
        //按有权限的创建组织及其上级组织过滤
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), "15", this.getView().getFormShowParameter().getAppId(), this.getBillEntityId(),
                "47150e89000000ac");
        // Without all-org permission, the org query is limited to the permitted org ids. With
        // all-org permission only the moved filters apply, and if there are none every org in
        // bos_org qualifies.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            orgFilters.add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_org", "id", orgFilters
                .toArray(new QFilter[0]));
        for (DynamicObject dynamicObject : dynamicObjects) {
            createOrgs.add(dynamicObject.getLong("id"));
        }

        // The set starts with the matched orgs so they stay included, then gains every superior
        // returned for them; empty superior lists are skipped. For example, matched org 300 with
        // superiors 200 and 100 yields createorg in {300, 200, 100}, so profit centers created by
        // a higher org stay visible to the lower one.
        Set<Long> superiorOrgs = new HashSet<>(createOrgs);
        Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("15", createOrgs);
        for (Map.Entry<Long, List<Long>> entry : superiorOrgMap.entrySet()) {
            List<Long> value = entry.getValue();
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            superiorOrgs.addAll(value);
        }
        // This one filter stands in for all the createorg filters removed above.
        QFilter orgFilter = new QFilter("createorg", "in", superiorOrgs);
        qFilters.add(orgFilter);
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        //传入自己的的树构建对象
        ProfitCenterTreeListView treeListView = new ProfitCenterTreeListView();
        // Sets the event's view to a ProfitCenterTreeListView after the base handling, so this
        // tree list view is the one the list uses.
        e.setView(treeListView);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Focusing the root on a new page means nodeClickFilter adds no group filter and
        // beforeShowBill passes no group, so the list starts with all permitted profit centers.
        TreeView tree = (TreeView) this.getView().getControl("treeview");
        if (tree != null) {
            tree.focusNode(new TreeNode("", ID_ROOTNODE, ResManager.loadKDString("标准利润中心组", "ProfitCenterList_0", "bd-macc-formplugin"), true));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for search clicks on the filter container; the click handler below
        // does nothing with them.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addAfterSearchClickListener(this);
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        // The hidden keys btnnew, btnedit and btndel are the same keys treeToolbarClick branches
        // on.
        super.initTreeToolbar(e);
        // 隐藏树工具栏的新增、编辑、删除按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btnedit", "btndel"});
    }

    @Override
    public void treeToolbarClick(EventObject eo) {
        // Any NumberFormatException from parsing the cached org id or a node id in the steps below
        // is logged and rethrown as a KDBizException with a localized node-loading message.
        try {
            //标准的树为1
            this.getView().getPageCache().put("isStdPcg", "1");

            List<Object> orgCache = this.getOrgCache();
            // The first cached org id becomes the createorg page-cache value, or 0 when the cache
            // is null or empty; e.g. cached orgs [100, 200] store "100". Both cache values are
            // written on every toolbar click, before any branch is chosen.
            Long createOrg = (orgCache == null || CadEmptyUtils.isEmpty(orgCache)) ? 0L : Long.parseLong(orgCache.get(0).toString());
            this.getView().getPageCache().put("createorg", String.valueOf(createOrg));

            ITreeModel treeModel = this.getTreeModel();
            Control ctl = (Control) eo.getSource();
            GroupProp prop = this.getTreeModel().getGroupProp();
            // 对应动态对象主体名称
            String entityId = prop.getBaseEntityId();
            // 当前节点ID
            String currentNodeId = (String) treeModel.getCurrentNodeId();
            if (ctl.getKey().equals("btnnew")) {
                // Adding directly under the root is refused only when two things hold: the
                // ProfitCenterGrp_AddMulRootNode parameter is "0", which is also its default, and
                // a stdpcg group with parent 0 already exists. Any other parameter value allows
                // further top-level groups.
                if (ID_ROOTNODE.equals(currentNodeId)) {
                    // 标准利润中心组新增根节点不允许大于一个
                    String addMulRootNode = CadBgParamUtils.getCadBgParamForString("ProfitCenterGrp_AddMulRootNode", "0");
                    QFilter filter = new QFilter("parent", "=", 0);
                    filter.and(new QFilter("type", "=", "stdpcg"));
                    if ("0".equals(addMulRootNode) && QueryServiceHelper.exists("bd_profitcentergroup", new QFilter[]{filter})) {
                        this.getView().showTipNotification(ResManager.loadKDString("标准利润中心组下已存在根节点，不允许新增。", "ProfitCenterList_16", "bd-macc-formplugin"));
                        return;
                    }
                }

                // 添加按钮
                this.addGroupNode(entityId, currentNodeId);
            } else if (ctl.getKey().equals("btnedit")) {
                // Editing is refused, with a tip and no form, for the root node, for a blank node
                // id, and when the group property does not need tree refresh; the checks run in
                // that order.
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。", "ProfitCenterList_3", "bd-macc-formplugin"));
                    return;
                }
                if (StringUtils.isBlank(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "ProfitCenterList_4", "bd-macc-formplugin"));
                    return;
                }
                if (!prop.isNeedRefreshTree()) {
                    this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许修改节点。", "ProfitCenterList_5", "bd-macc-formplugin"));
                    return;
                }
                // 编辑按钮
                this.editGroupNode(entityId, currentNodeId);
            } else if (ctl.getKey().equals("btndel")) {
                // Deletion uses the same three guards as editing, in the same order, before
                // looking at children.
                if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "ProfitCenterList_6", "bd-macc-formplugin"));
                    return;
                }
                if (StringUtils.isBlank(currentNodeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的分组节点。", "ProfitCenterList_4", "bd-macc-formplugin"));
                    return;
                }
                if (!prop.isNeedRefreshTree()) {
                    this.getView().showTipNotification(ResManager.loadKDString("禁用刷新情况不允许删除节点。", "ProfitCenterList_18", "bd-macc-formplugin"));
                    return;
                }
                // 判断当前节点是否存在下级分组和利润中心数据
                GroupProp groupProp = this.getTreeListView().getTreeModel().getGroupProp();
                // getChildrenDynamicObject returns the selected group together with all its
                // descendants, so the list holds the node's own id plus one id per subgroup. The
                // list stays empty when there is no group property or the entity lacks a
                // longnumber field.
                List<Object> list = new ArrayList();
                if (groupProp != null) {
                    BasedataEntityType entityType = (BasedataEntityType) groupProp.getEntityType();
                    DynamicObjectCollection collection = getChildrenDynamicObject(new Object[]{currentNodeId}, entityType);
                    if (collection != null && !collection.isEmpty()) {
                        collection.forEach((c) -> {
                            list.add(c.getPkValue());
                        });
                    }
                }
                TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                String text = currentNode.getText();
                String operResult;
                // Because the node itself is one of the rows, more than one row means it has at
                // least one subgroup; e.g. a group with two children gives three rows and is not
                // deleted. With one row or none, the check moves on to profit centers assigned to
                // the group.
                if (list.size() > 1) {
                    operResult = String.format(ResManager.loadKDString("删除失败，分组“%s”存在下级利润中心组或利润中心。", "ProfitCenterList_1", "bd-macc-formplugin"), text);
                    this.getView().showErrorNotification(operResult);
                } else {
                    // Parsing the node id here can throw NumberFormatException, which the outer
                    // catch turns into a business exception.
                    QFilter filter = new QFilter("profitcentergroup", "=", Long.parseLong(currentNodeId));
                    if (!QueryServiceHelper.exists("bd_profitcenter", new QFilter[]{filter})) {
                        String nodeId = (String) this.getTreeModel().getCurrentNodeId();
                        IOperationResult result = this.getTreeModel().deleteGroup(new Object[]{nodeId});
                        // The group counts as deleted only when the delete operation reports at
                        // least one successful primary key; only then is the node taken out of the
                        // tree model.
                        if (!result.getSuccessPkIds().isEmpty()) {
                            this.getTreeModel().deleteNode(currentNode, false);
                            TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(currentNode.getParentid());
                            if (parentNode != null) {
                                // 更新搜索信息
                                this.updatePageCache(null);
                                // The search cache is reset first, so earlier search results do
                                // not point at the removed node. The parent is then reloaded in
                                // both the model and the view so the removed child disappears from
                                // the displayed tree. For a node whose parent is not in the tree,
                                // neither step happens.
                                treeListView.getTreeModel().refreshNode(parentNode.getId());
                                treeListView.refreshTreeNode(parentNode.getId());
                            }
                            operResult = String.format(ResManager.loadKDString("删除分组“%s”成功。", "ProfitCenterList_13", "bd-macc-formplugin"), text);
                            this.getView().showSuccessNotification(operResult);
                        } else {
                            operResult = String.format(ResManager.loadKDString("删除分组“%s”失败。", "ProfitCenterList_14", "bd-macc-formplugin"), text);
                            this.getView().showErrorNotification(operResult);
                        }
                    } else {
                        operResult = String.format(ResManager.loadKDString("删除失败，分组“%s”存在利润中心。", "ProfitCenterList_2", "bd-macc-formplugin"), text);
                        this.getView().showErrorNotification(operResult);
                    }
                }
            }
        } catch (NumberFormatException e) {
            logger.error("标准利润中心组节点加载异常。", e);
            throw new KDBizException(ResManager.loadKDString("标准利润中心组节点加载异常。", "ProfitCenterList_17", "bd-macc-formplugin"));
        }
    }

    /**
     * 更新树搜索缓存
     *
     * @param treeNodes 搜索节点
     */
    private void updatePageCache(List<TreeNode> treeNodes) {
        // Keys are prefixed with the page id so search state stays per page. The matched-node and
        // searched-node entries receive the same JSON, or null when treeNodes is null as after a
        // delete, and the search index goes back to 0.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        String treeNodesString = null;
        if (treeNodes != null) {
            treeNodesString = SerializationUtils.toJsonString(treeNodes);
        }

        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        pageCache.put(matchNodesCacheKey, treeNodesString);
        pageCache.put(searchNodesCacheKey, treeNodesString);
        pageCache.put(searchIndexCacheKey, String.valueOf(0));
    }

    /**
     * 根据传入的id，返回对应节点及其所有子节点
     *
     * @param ids
     * @return 节点数据集合，实体无longnumber属性时返回null
     */
    private DynamicObjectCollection getChildrenDynamicObject(Object[] ids, final BasedataEntityType entityType) {
        ORM orm = ORM.create();

        String numberProperty = entityType.getNumberProperty();
        String selectFields;
        // Without a longnumber property there is no way to find descendants, so null is returned
        // and callers must handle it.
        if (entityType.getProperty("longnumber") == null) {
            return null;
        }

        String entityName = entityType.getName();
        // The number field is added to the select list only when it is not longnumber itself, so
        // the same column is not selected twice.
        if (StringUtils.equals(numberProperty, "longnumber")) {
            selectFields = "id,longnumber,parent.longnumber,enable";
        } else {
            selectFields = "id,longnumber,parent.longnumber," + numberProperty + ",enable";
        }
        String orderBy = "longnumber desc";
        int dbType = entityType.getPrimaryKey().getDbType();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = DbTypeConverter.safeConvert(dbType, ids[i]);
        }

        QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};

        DynamicObjectCollection collection = orm.query(entityName, selectFields, filters, orderBy);
        List<String> list = new ArrayList<>();

        for (int i = 0; i < collection.size(); i++) {
            DynamicObject dynamicObject = collection.get(i);
            if (dynamicObject.getString("longnumber") == null || "".equals(dynamicObject.getString("longnumber").trim())) {
                continue;
            }

            list.add(dynamicObject.getString("longnumber"));
        }

        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        Iterator propIterator = props.iterator();

        // The delimiter comes from the first parent-basedata property declared directly on the
        // main entity; "." is used when there is none.
        while (propIterator.hasNext()) {
            IDataEntityProperty prop = (IDataEntityProperty) propIterator.next();
            if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
                parentProp = (ParentBasedataProp) prop;
                break;
            }
        }

        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }

        QFilter baseQfilter = new QFilter("id", "in", ids);
        if (ids.length > 1000) {
            return collection;
        } else {
            for (int i = 0; i < list.size(); ++i) {
                baseQfilter.or(new QFilter("longnumber", "like", list.get(i) + longNumberDLM + "%"));
            }
            return list.isEmpty() ? collection : orm.query(entityName, selectFields, new QFilter[]{baseQfilter}, orderBy);
        }
    }

    /**
     * 添加分组
     *
     * @param entityId      实体ID
     * @param currentNodeId 当前分组ID
     */
    private void addGroupNode(String entityId, String currentNodeId) {
        // Opens bd_profitcentergroup_std modally in add mode, with close callback id
        // group_bar_add. A non-root node is passed as the parent through tree_parent_id: the key
        // is the first parent-basedata property's name and the value is the node id. Adding under
        // the root passes no parent.
        BillShowParameter formShowParameter = this.createFormShowParameter("bd_profitcentergroup_std", currentNodeId, "group_bar_add");
        formShowParameter.setCustomParam("operate", "addnew");
        if (!currentNodeId.equals(this.getTreeModel().getRoot().getId())) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityId);
            if (basedataEntityType != null) {
                Map<String, Object> parentInfo = new HashMap();
                Iterator propIterator = basedataEntityType.getProperties().iterator();

                while (propIterator.hasNext()) {
                    IDataEntityProperty pro = (IDataEntityProperty) propIterator.next();
                    if (pro instanceof ParentBasedataProp) {
                        parentInfo.put("key", pro.getName());
                        parentInfo.put("value", currentNodeId);
                        formShowParameter.setCustomParam("tree_parent_id", parentInfo);
                        break;
                    }
                }
            }
        }

        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setCaption(ResManager.loadKDString("利润中心组", "ProfitCenterList_15", "bd-macc-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "group_bar_add"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 编辑分组
     *
     * @param entityId      实体ID
     * @param currentNodeId 当前分组ID
     */
    private void editGroupNode(String entityId, String currentNodeId) {
        // Opens the same group form in edit mode on the current node's record, passing the node id
        // in tree_curr_id and using close callback id group_bar_edit.
        BillShowParameter formShowParameter = this.createFormShowParameter("bd_profitcentergroup_std", currentNodeId, "group_bar_edit");
        formShowParameter.setPkId(this.getTreeModel().getCurrentNodeId());
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("operate", "edit");
        Map<String, Object> currentNodeInfo = new HashMap();
        currentNodeInfo.put("value", currentNodeId);
        formShowParameter.setCustomParam("tree_curr_id", currentNodeInfo);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        formShowParameter.setOpenStyle(openStyle);
        formShowParameter.setCaption(ResManager.loadKDString("利润中心组", "ProfitCenterList_15", "bd-macc-formplugin"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "group_bar_edit"));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        ITreeModel treeModel = this.getTreeListView().getTreeModel();
        // The three filters go on before the base refresh so the reload sees only enabled groups
        // with status C and type stdpcg.
        treeModel.getTreeFilter().add(new QFilter("enable", "=", "1"));
        treeModel.getTreeFilter().add(new QFilter("status", "=", "C"));
        // 基础资料树，加载标准利润中心组：type=stdpcg
        treeModel.getTreeFilter().add(new QFilter("type", "=", "stdpcg"));

        super.refreshNode(e);

        TreeView treeView = (TreeView) this.getControl("treeview");
        // 判断当前焦点节点是否存在
        if (treeView != null) {
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // After the reload, a focused non-root node whose id no longer exists in
            // bd_profitcentergroup, e.g. one deleted on another page, gives up focus to the root
            // so later filters do not use a missing group.
            if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
                boolean isExists = QueryServiceHelper.exists("bd_profitcentergroup", focusNode.get("id"));
                if (!isExists) {
                    // 焦点切回根节点
                    treeView.focusNode(new TreeNode("", ID_ROOTNODE, ResManager.loadKDString("标准利润中心组", "ProfitCenterList_0", "bd-macc-formplugin"), true));
                }
            }
        }

    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        // The root adds no group condition, so the list shows every profit center the other
        // filters allow; any other node id must parse as a long.
        if (e.getNodeId().equals(this.getTreeModel().getRoot().getId())) {
            return;
        }
        //按所选利润中心组过滤
        QFilter groupFilter = new QFilter("profitcentergroup", "=", Long.parseLong(e.getNodeId().toString()));
        e.addQFilter(groupFilter);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        switch (e.getItemKey()) {
            case "bar_delete":
                // The base continueOperate check can stop the delete before any row is examined.
                if (!this.continueOperate()) {
                    return;
                }
                BillList billList = this.getView().getControl("billlistap");
                ListSelectedRowCollection selects = billList.getSelectedRows();
                // Rows with status B or C are not offered for deletion. For example, selecting
                // four rows of which one is C asks to delete three, and if none remain nothing is
                // shown.
                selects.removeIf(t -> t.getBillStatus().equals("B") || t.getBillStatus().equals("C"));
                if (selects.size() == 0) {
                    return;
                }
                // The callback id confirmDelete is the case confirmCallBack handles.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmDelete", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("删除选中的%d张单据后将无法恢复，是否确认删除？", "ProfitCenterList_9",
                        "bd-macc-formplugin"), selects.size()), MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
                break;
            case "tbldisable":
                // Clears the selection and reloads the list after the base class has handled the
                // disable item.
                BillList billListTemp = this.getControl("billlistap");
                billListTemp.clearSelection();
                billListTemp.refreshData();
                break;
            case "tblrefresh":
                String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
                // For a non-root node its parent is reloaded in the model and the view; with the
                // root focused only the list is refreshed.
                if (!ID_ROOTNODE.equals(currentNodeId)) {
                    TreeNode currentNode = this.getTreeModel().getRoot().getTreeNode(currentNodeId);
                    TreeNode parentNode = this.getTreeModel().getRoot().getTreeNode(currentNode.getParentid());
                    if (parentNode != null) {
                        treeListView.getTreeModel().refreshNode(parentNode.getId());
                        treeListView.refreshTreeNode(parentNode.getId());
                    }
                }
                //并清空所有单据选择记录
                BillList refreshBillList = this.getControl("billlistap");
                refreshBillList.clearSelection();
                refreshBillList.refreshData();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "confirmDelete":
                // Only a Yes answer deletes. Selected ids referenced elsewhere are found through
                // ProfitCenterHelper, looked up for number and name, and left out; the rest are
                // deleted. E.g. selecting ids 1, 2 and 3 with 2 referenced deletes 1 and 3 and
                // reports 2. When at least one id is deleted, only the success count is shown.
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    BillList billList = this.getView().getControl("billlistap");
                    ListSelectedRowCollection selects = billList.getSelectedRows();
                    List<Long> ids = new ArrayList<>(10);
                    for (Object primaryKeyValue : selects.getPrimaryKeyValues()) {
                        ids.add(Long.parseLong(String.valueOf(primaryKeyValue)));
                    }
                    Map<Long, String> relatedProfitCenterIds = ProfitCenterHelper.getRelatedProfitCenterIds(new HashSet<>(ids));
                    QFilter filter = new QFilter("id", "in", relatedProfitCenterIds.keySet());
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_profitcenter", "id,number,name", new QFilter[]{filter});
                    Map<Long, String> profitCenterMap = new HashMap<>();
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // Number and name are joined with @ here and split apart again when the
                        // failure message is built, where they appear as number/name.
                        String info = dynamicObject.getString("number") + "@" + dynamicObject.getString("name");
                        profitCenterMap.put(dynamicObject.getLong("id"), info);
                    }
                    ids.removeAll(profitCenterMap.keySet());
                    if (!CadEmptyUtils.isEmpty(ids)) {
                        DeleteServiceHelper.delete("bd_profitcenter", new QFilter[]{new QFilter("id", "in", ids)});
                        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s数据。", "ProfitCenterList_10", "bd-macc-formplugin"), ids.size()));
                        BillList billListTemp = this.getControl("billlistap");
                        billListTemp.clearSelection();
                        billListTemp.refreshData();
                    } else {
                        String msg = ResManager.loadKDString("利润中心“%1$s”已被“%2$s”引用，无法删除。", "ProfitCenterList_12", "bd-macc-formplugin");
                        StringBuilder profitCenterSb = new StringBuilder();
                        for (Map.Entry<Long, String> entry : profitCenterMap.entrySet()) {
                            String value = entry.getValue();
                            String[] split = value.split("@");
                            // Each referenced profit center adds one line naming it and the
                            // referencing text that ProfitCenterHelper returned for its id.
                            profitCenterSb.append(String.format(msg, split[0] + "/" + split[1], relatedProfitCenterIds.get(entry.getKey()))).append(System.lineSeparator());
                        }
                        // An empty message, which happens when no referenced id is found in
                        // bd_profitcenter, ends the callback without any dialog.
                        if (CadEmptyUtils.isEmpty(profitCenterSb.toString())) {
                            return;
                        }
                        this.getView().showMessage(ResManager.loadKDString("删除失败", "ProfitCenterList_11", "bd-macc-formplugin"), profitCenterSb.toString(), MessageTypes.Default);
                    }
                }
                break;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // A focused non-root node passes its id to the opened bill as the profitcentergroup custom
        // parameter, with 0 when the node map has no id. With the root focused or no tree, nothing
        // is passed.
        BillShowParameter bsp = e.getParameter();
        Map<String, Object> focusNode = this.getTreeData();

        Long profitCenterGroupId = null;
        if (focusNode != null && !ID_ROOTNODE.equals(focusNode.get("id"))) {
            profitCenterGroupId = Optional.ofNullable(focusNode.get("id")).map(s -> Long.parseLong(s.toString())).orElse(0L);
        }

        if (profitCenterGroupId != null) {
            bsp.setCustomParam("profitcentergroup", profitCenterGroupId);
        }
    }

    /**
     * Returns the tree's focus-node map, or null when the form has no treeview control.
     */
    private Map<String, Object> getTreeData() {
        TreeView treeView = (TreeView) this.getControl("treeview");
        // 获取当前焦点节点
        if (treeView == null) {
            return null;
        }
        TreeView.TreeState treeState = treeView.getTreeState();
        Map<String, Object> focusNode = treeState.getFocusNode();
        return focusNode;
    }

    @Override
    protected QFilter nodeClickFilter() {
        // A blank or root focus returns null, so the base filter is not returned either; otherwise
        // the group condition is ANDed onto the base filter.
        QFilter resultFilter = super.nodeClickFilter();
        TreeView treeView = (TreeView) this.getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (kd.bos.util.StringUtils.isEmpty(focusNodeId) || ID_ROOTNODE.equals(focusNodeId)) {
            return null;
        }
        return addFilter(resultFilter, new QFilter("profitcentergroup", "=", Long.parseLong(focusNodeId)));
    }

    private QFilter addFilter(QFilter resultFilter, QFilter groupFilter) {
        // A null base filter is replaced by the group filter alone; otherwise the two are combined
        // with and.
        if (resultFilter == null) {
            resultFilter = groupFilter;
        } else {
            resultFilter = resultFilter.and(groupFilter);
        }
        return resultFilter;
    }

    /**
     * Search clicks reach this listener but trigger no extra handling here.
     */
    @Override
    public void click(SearchClickEvent evt) {
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Without the profit center license, opening is cancelled and the lic_licchecknotice form
        // is shown modally in its place, carrying the localized message as its cancelmessage
        // parameter.
        boolean hasLicense = ProfitCenterHelper.checkProfitCenterLicense("bd_profitcenter");
        if (!hasLicense) {
            e.setCancel(true);
            FormShowParameter licCheckLogShowParam = new FormShowParameter();
            licCheckLogShowParam.setFormId("lic_licchecknotice");
            licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
            licCheckLogShowParam.setCustomParam("cancelmessage",
                    ResManager.loadKDString("没有“财务+供应链+制造分组”中利润中心会计模块许可，请联系管理员。", "GrpCostSettingList_0", "bd-macc-formplugin"));
            e.setCancelFormShowParameter(licCheckLogShowParam.toString());
        }
    }

}
