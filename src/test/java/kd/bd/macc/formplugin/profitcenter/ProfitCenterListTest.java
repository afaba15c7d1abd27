/*
 * Tests the profit center list with its standard group tree: data() grants view on G, A and B and
 * builds groups 01 over 01.01 and 01.02, plus 02 of type other and 03 in status A, and each test
 * opens the list through PcData.list(). Covered are the tree of audited standard groups, the org
 * filter on profit centers, the group toolbar's add, edit and delete rules, and list delete that
 * keeps submitted and referenced profit centers.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProfitCenterListTest {
    /**
     * Keys of groups 01, 01.01 and 01.02, set anew by each data() call.
     */
    private long g1, g11, g12;

    private void data() {
        TestData.reset();
        PcData.orgs();
        for (long org : new long[]{PcData.g, PcData.a, PcData.b}) {
            PcData.grant("bd_profitcenter", org, PermitItemEnum.ITEM_VIEW);
        }
        g1 = PcData.group("01", 0L, "stdpcg", "C");
        g11 = PcData.group("01.01", g1, "stdpcg", "C");
        g12 = PcData.group("01.02", g1, "stdpcg", "C");
        PcData.group("02", 0L, "other", "C");
        PcData.group("03", 0L, "stdpcg", "A");
    }

    private static String last(ListView list) {
        return list.getMessages().get(list.getMessages().size() - 1).toString();
    }

    private static List<String> numbers(List<QFilter> filters) {
        return QueryServiceHelper.query("bd_profitcenter", "number", filters.toArray(new QFilter[0]), "number")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void listShowsStandardGroupTreeAndPermittedProfitCenters() {
        data();
        PcData.pc("P1", PcData.g, g1, "C");
        PcData.pc("P2", PcData.a, g11, "C");
        PcData.pc("P3", PcData.b, g11, "C");
        ListView list = PcData.list();
        assertTrue(list.getOpenCancel().getCancelFormShowParameter().contains("\"formId\":\"lic_licchecknotice\""));
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        assertEquals("标准利润中心组", root.getText());
        // Only 01 appears under the root: 02 is not stdpcg and 03 is not audited.
        assertEquals(List.of("01"), root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertEquals(2, root.getChildren().get(0).getChildren().size());
        assertFalse(list.getState("visible", "btnnew", -1));
        assertFalse(list.getState("visible", "flexpanelap1", -1));
        // org A chosen in the filter: its own and its superior G's profit centers, not B's
        assertEquals(List.of("P1", "P2"), numbers(Host.setFilter(list)));
        Host.treeNodeClick(list, String.valueOf(g11));
        // Selecting 01.01 narrows to that group; P3 is also in 01.01 but belongs to B, which the
        // org filter already excludes.
        assertEquals(List.of("P2"), numbers(Host.setFilter(list)));
        // a focused group that no longer exists gives the focus back to the root
        Host.treeNodeClick(list, "42");
        Host.refreshNode(list, root.getId());
        assertEquals(root.getId(), ((TreeView) list.getControl("treeview")).getTreeState().getFocusNodeId());
    }

    @Test
    void groupToolbarAddsEditsAndDeletes() {
        data();
        PcData.pc("P1", PcData.a, g11, "A");
        ListView list = PcData.list();
        Host.click(list, "btnnew");
        // With only the root focused, add, edit and delete each end in a tip and open no form.
        assertEquals("tip: 标准利润中心组下已存在根节点，不允许新增。", last(list));
        Host.click(list, "btnedit");
        assertEquals("tip: 不允许编辑根节点。", last(list));
        Host.click(list, "btndel");
        assertEquals("tip: 不允许删除根节点。", last(list));
        // The ProfitCenterGrp_AddMulRootNode parameter set to 1 lets btnnew open a form from the
        // root, with no tree_parent_id.
        TestData.save("cad_bgparam", "paramkey", "ProfitCenterGrp_AddMulRootNode", "paramvalue", "1");
        Host.click(list, "btnnew");
        assertNull(list.getShownForms().get(0).getCustomParam("tree_parent_id"));
        Host.treeNodeClick(list, String.valueOf(g1));
        Host.click(list, "btndel");
        // 01 has child groups and P1 below them, 01.01 holds P1 directly; both deletes fail with
        // an error.
        assertEquals("error: 删除失败，分组“01”存在下级利润中心组或利润中心。", last(list));
        Host.treeNodeClick(list, String.valueOf(g11));
        Host.click(list, "btndel");
        assertEquals("error: 删除失败，分组“01.01”存在利润中心。", last(list));
        Host.click(list, "btnedit");
        // Shown form 1 is the edit form, form 0 having come from the earlier btnnew.
        BillShowParameter edit = (BillShowParameter) list.getShownForms().get(1);
        assertEquals("bd_profitcentergroup_std", edit.getFormId());
        assertEquals(String.valueOf(g11), String.valueOf(edit.getPkId()));
        Host.treeNodeClick(list, String.valueOf(g12));
        Host.click(list, "btnnew");
        // For a non-root node tree_parent_id is a map whose value is the node key.
        assertEquals(String.valueOf(g12), ((Map<?, ?>) list.getShownForms().get(2).getCustomParam("tree_parent_id")).get("value"));
        Host.click(list, "btndel");
        // 01.02 has no children or profit centers, so it is deleted from storage and from 01's
        // children in the tree.
        assertEquals("success: 删除分组“01.02”成功。", last(list));
        assertFalse(QueryServiceHelper.exists("bd_profitcentergroup", g12));
        assertEquals(1, list.getTreeListView().getTreeModel().getRoot().getTreeNode(String.valueOf(g1)).getChildren().size());
    }

    @Test
    void deleteKeepsSubmittedAndReferencedProfitCenters() {
        data();
        // Statuses A, A, B, A; P2 is then referenced by a mapping, so of the first three only P1
        // can go.
        long p1 = PcData.pc("P1", PcData.g, g1, "A");
        long p2 = PcData.pc("P2", PcData.g, g1, "A");
        long p3 = PcData.pc("P3", PcData.g, g1, "B");
        long p4 = PcData.pc("P4", PcData.g, g1, "A");
        TestData.save("bd_profitcentermapping", "profitcenter", p2);
        ListView list = PcData.list();
        BillList grid = list.getControl("billlistap");
        grid.select(p1, p2, p3);
        Host.itemClick(list, "bar_delete", null);
        // The confirm counts two bills although three were selected, so P3 in status B is left out
        // before asking.
        assertEquals("confirm: 删除选中的2张单据后将无法恢复，是否确认删除？", last(list));
        Host.confirm(list, MessageBoxResult.Yes);
        // Of the two, only P1 is deleted; P2 stays because of its mapping reference.
        assertEquals("success: 成功删除1数据。", last(list));
        // numbers with no filter lists every stored profit center.
        assertEquals(List.of("P2", "P3", "P4"), numbers(List.of()));
        // every selected profit center referenced: nothing deleted, each reference named
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.getDynamicObjectCollection("profitcenterentry").addNew().set("profitcenter", p4);
        SaveServiceHelper.save(account);
        // P2 and P4 are now both referenced, one by a mapping and one by a cost account.
        grid.select(p2, p4);
        Host.itemClick(list, "bar_delete", null);
        Host.confirm(list, MessageBoxResult.Yes);
        assertTrue(last(list).contains("利润中心“P2/P2”已被“利润中心映射”引用，无法删除。"), last(list));
        assertTrue(last(list).contains("利润中心“P4/P4”已被“成本账簿”引用，无法删除。"), last(list));
        assertEquals(List.of("P2", "P3", "P4"), numbers(List.of()));
    }
}
