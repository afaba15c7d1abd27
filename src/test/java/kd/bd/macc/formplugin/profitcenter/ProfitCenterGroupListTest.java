/*
 * Tests the profit center group list: its left tree shows permitted orgs of the org pattern under
 * their superiors, a node click stores the org in the page cache under createorg, and the list
 * filter then keeps only groups of that org. Clicking the root keeps the last org. With no grants
 * the tree has no children.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterGroupListTest {
    private static ListView list() {
        ListView list = Host.openList("bd_profitcentergroup", new ListShowParameter(), new ProfitCenterGroupList());
        Host.createTree(list);
        return list;
    }

    private static List<String> texts(List<TreeNode> nodes) {
        // A null children list counts as empty, so leaf nodes compare equal to List.of().
        return nodes == null ? List.of() : nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    @Test
    void orgTreeOfPermittedOrgsFiltersGroupsByOrg() {
        TestData.reset();
        PcData.orgs();
        long c = TestData.org("C", PcData.a, "15");
        PcData.grant("bd_profitcentergroup", PcData.a, PermitItemEnum.ITEM_VIEW);
        PcData.grant("bd_profitcentergroup", c, PermitItemEnum.ITEM_VIEW);
        PcData.group("01", 0L, "stdpcg", "C");
        TestData.save("bd_profitcentergroup", "number", "A1", "name", "A1", "createorg", PcData.a);
        ListView list = list();
        // Opening records a cancel that would show the licence check notice form; the view is
        // still used afterwards.
        assertTrue(list.getOpenCancel().getCancelFormShowParameter().contains("\"formId\":\"lic_licchecknotice\""));
        ((TreeListModel) list.getTreeListView().getTreeModel()).setTextFormat("{code} {name}");
        String rootId = list.getTreeListView().getTreeModel().getRoot().getId();
        // Refreshing the root loads its org children; with the code and name format set above,
        // labels read like "G G".
        Host.refreshNode(list, rootId);
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        // A and its superior G; B is neither, and C (permitted, not of the org pattern) does not show
        assertEquals(List.of("G G"), texts(root.getChildren()));
        assertEquals(List.of("A A"), texts(root.getChildren().get(0).getChildren()));
        Host.treeNodeClick(list, String.valueOf(PcData.a));
        assertEquals(String.valueOf(PcData.a), list.getPageCache().get("createorg"));
        // setFilter returns the filters after the plugin added its own; with A selected only A1
        // remains, not group 01, whose create org is G.
        List<QFilter> filters = Host.setFilter(list, new QFilter("parent", "=", 0L));
        assertEquals(List.of("A1"), QueryServiceHelper.query("bd_profitcentergroup", "number",
                filters.toArray(new QFilter[0])).stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // the root keeps the last org and the given filters
        Host.treeNodeClick(list, rootId);
        assertEquals(String.valueOf(PcData.a), list.getPageCache().get("createorg"));
        assertEquals(1, Host.setFilter(list, new QFilter("parent", "=", 0L)).size());
    }

    @Test
    void noPermittedOrgGivesEmptyTree() {
        TestData.reset();
        PcData.orgs();
        // No grant was made, so no org qualifies for the tree.
        ListView list = list();
        assertEquals(List.of(), texts(list.getTreeListView().getTreeModel().getRoot().getChildren()));
    }
}
