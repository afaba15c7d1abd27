/*
 * Drives the shared org-tree list plugin through the profit center list and checks how it picks,
 * caches and filters the creating org. Each test resets TestData, builds the orgs with
 * PcData.orgs() and grants permission items before PcData.list() opens the view, since the list
 * reads the grants when it opens. The page cache key "createorg" holds the chosen org. Filter
 * searches, the org F7, list operations and new bills all read that key.
 */
package kd.bd.macc.formplugin.base;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bd.macc.formplugin.profitcenter.PcData;
import kd.bd.macc.formplugin.profitcenter.ProfitCenterEdit;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

/** The base list plugin run through the profit center list, past its refused licence. */
public class BaseBizOrgTreeListTest {
    /**
     * Formats ids the way the page cache stores them: each value quoted, comma-joined and
     * bracketed, so ids(7) gives ["7"] and ids(1, 2) gives ["1","2"].
     */
    private static String ids(Object... ids) {
        return java.util.Arrays.stream(ids).map(i -> "\"" + i + "\"").collect(Collectors.joining(",", "[", "]"));
    }

    @Test
    void orgFilterHoldsPermittedAccountingOrgs() {
        TestData.reset();
        PcData.orgs();
        // View permission goes to all three orgs, so only the accounting-duty rule can narrow the
        // options that follow.
        for (long org : new long[]{PcData.g, PcData.a, PcData.b}) {
            PcData.grant("bd_profitcenter", org, PermitItemEnum.ITEM_VIEW);
        }
        ListView list = PcData.list();
        CommonFilterColumn column = (CommonFilterColumn) list.getCommonFilterColumns().get(0);
        // B has no accounting duty; the first org (by number) is the default and is cached
        assertEquals(List.of("A", "G"), column.getComboItems().stream().map(i -> i.getCaption().getLocaleValue()).collect(Collectors.toList()));
        assertEquals(ids(PcData.a), list.getPageCache().get("createorg"));
        // Picking a permitted org replaces the cached value. An empty search value does not leave
        // the cache empty; it falls back to the default org A.
        Host.filterSearch(list, "createorg.id", String.valueOf(PcData.g));
        assertEquals(ids(PcData.g), list.getPageCache().get("createorg"));
        Host.filterSearch(list, "createorg.id", "");
        assertEquals(ids(PcData.a), list.getPageCache().get("createorg"));
        // an org without permission: the filter is dropped and the default org cached again
        Host.filterSearch(list, "createorg.id", String.valueOf(PcData.b));
        assertNull(list.getControlFilters().getFiltersListMap().get("createorg.id"));
        assertEquals(ids(PcData.a), list.getPageCache().get("createorg"));
        // Even after the refused search, the F7 on the org filter stays limited to the permitted
        // accounting orgs A and G.
        assertEquals("[id in [" + PcData.a + ", " + PcData.g + "]]", Host.filterF7(list, "createorg.id").getQfilters().toString());
        // no permitted org: no options, nothing cached, the F7 shows nothing, a new bill gets org "0"
        TestData.reset();
        PcData.orgs();
        list = PcData.list();
        assertTrue(((CommonFilterColumn) list.getCommonFilterColumns().get(0)).getComboItems().isEmpty());
        assertNull(list.getPageCache().get("createorg"));
        // "1=0" can never match, so the F7 lists no org at all.
        assertEquals("[1=0]", Host.filterF7(list, "createorg.id").getQfilters().toString());
        assertEquals("0", Host.showBill(list, null).getCustomParam("createorg"));
    }

    @Test
    void listOperationsCheckedForCachedOrg() {
        TestData.reset();
        PcData.orgs();
        // View permission is granted with org 0 and delete only on G. Delete on the G-owned bill
        // therefore fails until G is searched, which shows the check uses the cached filter org
        // rather than the bill's own org.
        PcData.grant("bd_profitcenter", 0L, PermitItemEnum.ITEM_VIEW);
        PcData.grant("bd_profitcenter", PcData.g, PermitItemEnum.ITEM_DELETE);
        long pc = PcData.pc("P1", PcData.g, null, "A");
        ListView list = PcData.list();
        ((BillList) list.getControl("billlistap")).select(pc);
        // A null result means the plugin stopped the operation, and the permission error is left
        // as the first message; refresh is not stopped.
        assertNull(Host.operate(list, "delete"));
        assertEquals("error: 该组织无“利润中心”的“删除”权限。", list.getMessages().get(0).toString());
        assertNotNull(Host.operate(list, "refresh"));
        // The toolbar click only raises the confirmation for the one selected row; the permission
        // check belongs to the delete operation itself.
        Host.itemClick(list, "bar_delete", null);
        assertEquals("confirm: 删除选中的1张单据后将无法恢复，是否确认删除？", list.getMessages().get(list.getMessages().size() - 1).toString());
        Host.filterSearch(list, "createorg.id", String.valueOf(PcData.g));
        assertNotNull(Host.operate(list, "delete"));
        assertFalse(QueryServiceHelper.exists("bd_profitcenter", pc));
    }

    @Test
    void newBillGetsCachedOrg() {
        TestData.reset();
        PcData.orgs();
        PcData.grant("bd_profitcenter", PcData.g, PermitItemEnum.ITEM_VIEW);
        ListView list = PcData.list();
        // The new bill carries the cached org G as its "createorg" custom parameter, and
        // ProfitCenterEdit turns that id into the model's org value.
        BillShowParameter bill = Host.showBill(list, null);
        assertEquals(String.valueOf(PcData.g), bill.getCustomParam("createorg"));
        FormView form = Host.openForm(bill.getFormId(), bill, new ProfitCenterEdit());
        assertEquals("G", ((DynamicObject) form.getModel().getValue("createorg")).getString("number"));
    }
}
