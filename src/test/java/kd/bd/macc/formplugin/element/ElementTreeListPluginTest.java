/*
 * Exercises the element tree list of cost sub-elements: the tree lists cad_element rows under a
 * root node, and the focused node filters the cad_subelement grid and shapes the toolbar, bill
 * dialog and list columns. setUp rebuilds the data before each test, with two sub-elements under
 * element 01, one under 02 and none under 03, then opens the list with ElementTreeListPlugin. Each
 * test drives that one list field through Host and reads back its messages, shown forms and
 * filters.
 */
package kd.bd.macc.formplugin.element;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class ElementTreeListPluginTest {
    /**
     * Id of the tree's root node, under which every element node hangs.
     */
    private static final String ROOT = StandardTreeListPlugin.ROOT_ID;
    /**
     * Primary keys saved in setUp, compared with the ids the grid lists and used as node ids when
     * clicking.
     */
    private long mat, fee, s1, s2, s3;
    private ListView list;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long et = id(TestData.save("cad_elementtype", "number", "ET", "name", "ET"));
        // fee (02) is saved before mat (01), yet the tree expects 01 first, so node order does not
        // follow insertion.
        fee = id(TestData.save("cad_element", "number", "02", "name", "费用", "type", "002", "elementtype", et));
        mat = id(TestData.save("cad_element", "number", "01", "name", "材料", "type", "001", "elementtype", et));
        TestData.save("cad_element", "number", "03", "name", "空", "type", "003", "elementtype", et);
        s1 = sub("S1", "001", mat);
        s2 = sub("S2", "001", mat);
        s3 = sub("S3", "002", fee);
        list = Host.openList("cad_subelement", new ListShowParameter(), new ElementTreeListPlugin());
    }

    private static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * Saves an enabled sub-element plus a cad_elementdetail row tying it to the element, the only
     * link between the two in this data.
     */
    private long sub(String number, String type, long element) {
        long id = id(TestData.save("cad_subelement", "number", number, "name", number, "type", type, "enable", "1"));
        TestData.save("cad_elementdetail", "element", element, "subelement", id);
        return id;
    }

    private TreeView tree() {
        return list.getControl("treeview");
    }

    /**
     * Applies the list's current filters to cad_subelement and returns the matching ids in number
     * order, so the assertions rely on S1 < S2 < S3.
     */
    private List<Long> listed() {
        return QueryServiceHelper.query("cad_subelement", "id", Host.setFilter(list).toArray(new QFilter[0]), "number")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void elementTreeFocusesRootAndDropsStaleFocus() {
        // Three element nodes sit under a root labelled 全部, and focus starts on the root.
        List<TreeNode> nodes = list.getTreeListView().getTreeModel().getRoot().getChildren();
        assertEquals(List.of("材料", "费用", "空"), nodes.stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertEquals("全部", list.getTreeListView().getTreeModel().getRoot().getText());
        assertEquals(ROOT, tree().getTreeState().getFocusNodeId());
        // Focus on fee survives a root refresh; after fee is deleted the next refresh drops the
        // stale focus back to the root and leaves two nodes.
        Host.treeNodeClick(list, String.valueOf(fee));
        Host.refreshNode(list, ROOT);
        assertEquals(String.valueOf(fee), tree().getTreeState().getFocusNodeId());
        DeleteServiceHelper.delete("cad_element", new QFilter("id", "=", fee).toArray());
        Host.refreshNode(list, ROOT);
        assertEquals(ROOT, tree().getTreeState().getFocusNodeId());
        assertEquals(2, list.getTreeListView().getTreeModel().getRoot().getChildren().size());
    }

    @Test
    void nodeClickFiltersSubElements() {
        Host.treeNodeClick(list, String.valueOf(mat));
        assertEquals(List.of(s1, s2), listed());
        Host.treeNodeClick(list, String.valueOf(fee));
        assertEquals(List.of(s3), listed());
        // Element 03 has no detail rows, so its node yields an empty grid; the root node lifts the
        // filter again.
        Host.treeNodeClick(list, QueryServiceHelper.queryOne("cad_element", "id", new QFilter("number", "=", "03").toArray()).getString("id"));
        assertEquals(List.of(), listed());
        Host.treeNodeClick(list, ROOT);
        assertEquals(List.of(s1, s2, s3), listed());
    }

    @Test
    void toolbar() {
        // At the root no single element is chosen, so new is refused with a message and no form
        // opens.
        assertFalse(Host.itemClick(list, "tblnew", "new"));
        assertEquals("请选择具体成本要素值。", list.getMessages().get(0).text);
        assertTrue(list.getShownForms().isEmpty());
        BillList grid = list.getControl("billlistap");
        grid.select(s1, s2);
        // Refresh clears the selection and reloads the grid exactly once.
        Host.itemClick(list, "tblrefresh", null);
        assertTrue(grid.getSelectedRows().isEmpty());
        assertEquals(1, grid.getRefreshCount());
        Host.itemClick(list, "tblsetdefault", null);
        assertEquals("cad_subelementdefset", list.getShownForms().get(0).getFormId());
        assertEquals(ShowType.Modal, list.getShownForms().get(0).getOpenStyle().getShowType());
        // Once a concrete element has focus, new opens cad_subelement as the second shown form.
        Host.treeNodeClick(list, String.valueOf(mat));
        assertTrue(Host.itemClick(list, "tblnew", "new"));
        assertEquals("cad_subelement", list.getShownForms().get(1).getFormId());
    }

    @Test
    void disableRefusedForSubElementsWithDefaults() {
        long org = TestData.org("100", 0, "10");
        TestData.save("cad_subelementdef", "useorg", 0L, "type", "001", "subelement", s1);
        TestData.save("cad_subelementdef", "useorg", org, "type", "001", "subelement", s2);
        BillList grid = list.getControl("billlistap");
        grid.select(s1, s2, s3);
        // s1 has a global default (useorg 0) and s2 one in org 100; disable returns null, reports
        // one newline-joined line per blocked sub-element, and s1 stays enabled.
        assertNull(Host.operate(list, "disable"));
        assertEquals("禁用失败，成本子要素“S1/S1”设置了全局默认值，请先取消默认值，再进行禁用。\n"
                + "禁用失败，成本子要素“S2/S2”在组织“100”中设置了默认值，请先取消默认值，再进行禁用。", list.getMessages().get(0).text);
        assertEquals("1", BusinessDataServiceHelper.loadSingle(s1, "cad_subelement").getString("enable"));
        grid.clearSelection();
        grid.select(s3);
        // s3 has no default row, so on its own it disables and enable becomes 0.
        assertNotNull(Host.operate(list, "disable"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(s3, "cad_subelement").getString("enable"));
    }

    @Test
    void showBillPassesElementAndHidesBaseCost() {
        Host.treeNodeClick(list, String.valueOf(fee));
        BillShowParameter bill = Host.showBill(list, null);
        assertEquals(fee, bill.getCustomParam("element"));
        assertEquals("002", bill.getCustomParam("type"));
        assertEquals(ShowType.Modal, bill.getOpenStyle().getShowType());
        // Under fee (type 002) the supmaterielcount column shows; under mat it hides and at the
        // root it shows again.
        assertEquals(1, visible(Host.createListColumns(list)));
        ((BillList) list.getControl("billlistap")).select(s1);
        // Opening an existing row passes that row's type and id; at the root no element is passed.
        bill = Host.showBill(list, s1);
        assertEquals("001", bill.getCustomParam("type"));
        assertEquals(s1, bill.getCustomParam("subId"));
        Host.treeNodeClick(list, String.valueOf(mat));
        assertEquals(0, visible(Host.createListColumns(list)));
        Host.treeNodeClick(list, ROOT);
        assertEquals(1, visible(Host.createListColumns(list)));
        assertNull(Host.showBill(list, s1).getCustomParam("element"));
    }

    /**
     * Picks the column whose toString is supmaterielcount; get() throws if the columns lack it.
     */
    private static int visible(List<IListColumn> columns) {
        return columns.stream().filter(c -> "supmaterielcount".equals(c.toString())).findFirst().get().getVisible();
    }
}
