/*
 * Drives the profit center group list page: the left tree shows organizations, and clicking one
 * narrows the grid to groups created by that organization. On refresh, the tree's children are
 * built by querying the organization structure recursively. Only organizations the user may see,
 * plus their superiors, are included, and each node's text comes from the tree's text format. The
 * clicked organization is also kept in the page cache. Opening the page is cancelled with a notice
 * when the profit center license check fails.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.helper.ProfitCenterHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.formplugin.base.BaseBizOrgTreeList;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.tree.TreeFilterParameter;

/**
 * 利润中心分组列表主页面 bd_profitcentergroup
 *
 */
public class ProfitCenterGroupList extends BaseBizOrgTreeList {
    /**
     * Id of the synthetic root node; selecting it means no organization filter, and children
     * requested for it are the top-level organizations.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; // 树根节点

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Runs for the list's filter: when shown as an F7 selection list the filters are left
     * untouched, at the root node all groups stay visible, and otherwise any parent condition is
     * swapped for a createorg condition equal to the selected organization id.
     */
    public void setFilter(SetFilterEvent e) {
        // 选F7的时候，不过滤
        if ("bos_listf7".equals(((ListShowParameter) getView().getFormShowParameter()).getFormId())) {
            return;
        }

        String nodeId = getTreeModel().getCurrentNodeId().toString();
        if (ID_ROOTNODE.equals(nodeId)) {
            return;
        }

        // Group rows are matched by their creating organization instead of by parent, so any
        // parent condition is dropped before the new one is added.
        e.getQFilters().removeIf(qFilter -> qFilter.getProperty().equals("parent"));

        // The node id must be numeric here, because Long.valueOf throws NumberFormatException
        // otherwise.
        e.getQFilters().add(new QFilter("createorg", "=", Long.valueOf(nodeId)));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);

        // A root click is not cached, so ORG_FIELD keeps whatever organization was stored before.
        String nodeId = (String) e.getNodeId();
        if (ID_ROOTNODE.equals(nodeId)) {
            return;
        }

        getPageCache().put(ORG_FIELD, nodeId);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The text format is read only when the tree model is a TreeListModel; otherwise it stays
        // empty and nodes show the plain organization name.
        String nodeId = e.getNodeId().toString();
        String textFormat = "";

        ITreeListView treeView = this.getTreeListView();
        if (treeView != null) {
            ITreeModel treeModel = treeView.getTreeModel();
            if (treeModel instanceof TreeListModel) {
                TreeListModel treeListModel = (TreeListModel) treeModel;
                textFormat = treeListModel.getTextFormat();
            }
        }

        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        TreeFilterParameter tfp = param.getTreeFilterParameter();
        List<QFilter> qfs = tfp.getQFilters();

        // Loads the whole subtree below the node in one pass and marks every node as expanded.
        List<TreeNode> treeNodes = getTreeChildren(nodeId, true, true, textFormat, qfs);
        e.setChildNodes(treeNodes);
    }

    /**
     * 获取树节点
     */
    private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat,
        List<QFilter> qfs) {
        // 准备好查询最外层的组织数据
        List<QFilter> filterList = new ArrayList<>(10);
        // 根据树过滤参数过滤
        if (!CadEmptyUtils.isEmpty(qfs)) {
            // Filters from the tree filter parameter are applied at every level, recursive calls
            // included.
            filterList.addAll(qfs);
        }

        // The current user's permitted organizations decide which structure rows can appear.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15",
            "pca", "bd_profitcentergroup", "47150e89000000ac");
        QFilter orgFilter = new QFilter("view.number", "=", "15");
        orgFilter.and(new QFilter("status", "=", "C"));
        orgFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        // Without all-organization permission, the permitted organizations and each of their
        // superiors are allowed, so the path from the top down to a permitted organization can
        // still be expanded; e.g. permitted org 30 with superiors 10 and 20 gives the set {10, 20,
        // 30}.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            Map<Long, List<Long>> allSuperiorOrgs =
                OrgUnitServiceHelper.getAllSuperiorOrgs("15", hasPermOrgResult.getHasPermOrgs());
            Set<Long> superiorOrgSet = new HashSet<>(10);
            if (allSuperiorOrgs != null && !allSuperiorOrgs.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    superiorOrgSet.addAll(entry.getValue());
                }
            }
            superiorOrgSet.addAll(hasPermOrgResult.getHasPermOrgs());
            // 有权限组织的上级组织以及有权限的组织
            orgFilter.and(new QFilter("org", "in", superiorOrgSet));
        }
        filterList.add(orgFilter);
        // 按组织形态过滤
        filterList.add(new QFilter("org.orgpattern", "=", CommonConstant.ORG_PATTERN_ID));
        // 根节点时查询顶级组织
        if (ID_ROOTNODE.equals(nodeId)) {
            // When the root is refreshed, top-level rows are queried with parent equal to 0.
            nodeId = "0";
        }
        filterList.add(new QFilter("parent", "=", Long.valueOf(nodeId)));

        // 查询选择范围内的所有组织
        Map<Object, DynamicObject> orgStructMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
            "org,parent,longnumber", filterList.toArray(new QFilter[0]), "longnumber");

        // 对应组织的树
        List<TreeNode> treeNodes = new ArrayList<>(orgStructMap.size());
        // Holds the ids of this level's organizations first, then is reused for those that have at
        // least one child.
        Set<Long> parentIds = new HashSet<>(orgStructMap.size());
        // 收集当前层的组织ID
        for (DynamicObject orgStruct : orgStructMap.values()) {
            if (orgStruct == null) {
                continue;
            }
            parentIds.add(orgStruct.getLong("org.id"));
        }

        // One extra query for the whole level finds which of these organizations appear as a
        // parent, instead of one query per node.
        QFilter qFilterParent = new QFilter("parent", "in", parentIds);
        List<QFilter> parentQFilters = new ArrayList<>(2);
        parentQFilters.add(qFilterParent);

        Map<Object, DynamicObject> parentCache = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "parent",
            parentQFilters.toArray(new QFilter[0]));

        // 存在下级组织的组织ID
        parentIds = new HashSet<>(parentCache.size());
        // Example: level orgs 1 and 2 and a row whose parent is 1 give {1}, so only org 1 is
        // recursed into below.
        for (DynamicObject orgStruct : parentCache.values()) {
            if (orgStruct == null) {
                continue;
            }
            if (orgStruct.getDynamicObject("parent") != null) {
                parentIds.add(orgStruct.getDynamicObject("parent").getLong("id"));
            }
        }

        // 构建当前层的树节点
        for (DynamicObject orgStruct : orgStructMap.values()) {
            if (orgStruct.getPkValue() == null) {
                continue;
            }

            long org = orgStruct.getLong("org.id");
            // 设置每一条树的信息
            TreeNode treeNode = new TreeNode();
            // Node id is the organization id, which setFilter and treeNodeClick read back as the
            // selected node; rows with no parent hang under the synthetic root.
            treeNode.setId(String.valueOf(org));
            // 先按理论情况来说，应该是不会为空的
            treeNode.setParentid(
                orgStruct.get("parent") == null ? ID_ROOTNODE : orgStruct.get("parent.id").toString());
            String name = orgStruct.getString("org.name");
            String number = orgStruct.getString("org.number");
            // 格式化
            String text = textFormat;
            // Placeholders {name} and {code} are replaced only when the value is not blank; e.g.
            // format "{code} {name}" with number 001 and name Sales gives "001 Sales", while a
            // blank name leaves {name} in the text.
            if (StringUtils.isNotBlank(textFormat)) {
                if (textFormat.contains("{name}") && StringUtils.isNotBlank(name)) {
                    text = text.replace("{name}", name);
                }

                if (textFormat.contains("{code}") && StringUtils.isNotBlank(number)) {
                    text = text.replace("{code}", number);
                }
            }

            // A blank format yields blank text, in which case the node shows the organization
            // name.
            if (StringUtils.isBlank(text)) {
                treeNode.setText(name);
            } else {
                treeNode.setText(text);
            }
            treeNode.setLongNumber(orgStruct.getString("longnumber"));

            // 存在下级组织时递归加载子节点
            if (parentIds.contains(org) && isGetAllSub) {
                List<TreeNode> treeChildren = getTreeChildren(String.valueOf(org), isGetAllSub, isOpen, textFormat, qfs);
                if (!CadEmptyUtils.isEmpty(treeChildren)) {
                    treeNode.addChildren(treeChildren);
                }
            }
            // 界面默认是否展开下级树结构
            if (isOpen) {
                treeNode.setIsOpened(isOpen);
            }
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验利润中心会计模块许可
        boolean hasLicense = ProfitCenterHelper.checkProfitCenterLicense("bd_profitcentergroup");
        if (!hasLicense) {
            e.setCancel(true);
            FormShowParameter licCheckLogShowParam = new FormShowParameter();
            licCheckLogShowParam.setFormId("lic_licchecknotice");
            licCheckLogShowParam.getOpenStyle().setShowType(ShowType.Modal);
            licCheckLogShowParam.setCustomParam("cancelmessage",
                ResManager.loadKDString("没有“财务+供应链+制造分组”中利润中心会计模块许可，请联系管理员。",
                    "GrpCostSettingList_0", "bd-macc-formplugin", new Object[0]));
            e.setCancelFormShowParameter(licCheckLogShowParam.toString());
        }
    }
}
