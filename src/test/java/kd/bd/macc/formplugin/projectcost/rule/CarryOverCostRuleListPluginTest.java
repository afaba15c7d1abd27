/*
 * Tests the carry-over cost rule list plugin. The chosen org fills the cost account combo, main
 * account first, and both the org and the cost account are kept in the page cache. showBill
 * carries the chosen cost account to a new bill. The edit plugin opens that bill with the matching
 * org. Without a cost account the bill is refused with a tip.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import static kd.bd.macc.formplugin.projectcost.rule.RuleOrgs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class CarryOverCostRuleListPluginTest {
    private static ListView open() {
        return Host.openList("bd_carryovercostrule", new ListShowParameter(), new CarryOverCostRuleListPlugin());
    }

    /**
     * Each account's number doubles as its name; all have status C, and only enable varies.
     */
    private static long account(String number, long org, boolean main, boolean enable) {
        return id("cal_bd_costaccount", "number", number, "name", number, "calorg", org, "ismainaccount", main, "status", "C", "enable", enable);
    }

    /**
     * get() throws when no column has this field name, which fails the test.
     */
    private static List<String> items(ListView list, String field) {
        CommonFilterColumn column = (CommonFilterColumn) list.getCommonFilterColumns().stream()
                .filter(c -> c.getFieldName().equals(field)).findFirst().get();
        return column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void orgAndCostAccountFiltersReachTheBill() {
        TestData.reset();
        build();
        long gOther = account("01", g, false, true), gMain = account("02", g, true, true);
        // A disabled account of G; the combo and F7 below expect it left out.
        account("03", g, false, false);
        long a1Main = account("04", a1, true, true), a1Other = account("05", a1, false, true);
        PermissionServiceHelper.grant(TestData.USER, a1, "", "");
        PermissionServiceHelper.grant(TestData.USER, b, "", "");
        // Only A1 and B are granted, yet the list opens with G in the cache and G's accounts in
        // the combo.
        ListView list = open();
        assertEquals(String.valueOf(g), list.getPageCache().get("org"));
        // Main account 02 comes before 01 although it was saved later.
        assertEquals(List.of(String.valueOf(gMain), String.valueOf(gOther)), items(list, "costaccount.id"));
        assertEquals(String.valueOf(gMain), list.getPageCache().get("costaccount"));
        assertEquals(Set.of(a1, b), offered("bos_org", Host.filterF7(list, "org.id").getQfilters()));
        assertEquals(Set.of(gOther, gMain), offered("cal_bd_costaccount", Host.filterF7(list, "costaccount.id").getQfilters()));

        // Switching the org to A1 refills the combo with A1's main and other accounts and leaves
        // no cost account control filter behind.
        Host.filterSearch(list, "org.id", String.valueOf(a1));
        assertEquals(List.of(String.valueOf(a1Main), String.valueOf(a1Other)), items(list, "costaccount.id"));
        assertFalse(list.getControlFilters().getFiltersListMap().containsKey("costaccount.id"));
        Host.filterSearch(list, "costaccount.id", String.valueOf(a1Other));
        BillShowParameter bsp = Host.showBill(list, null);
        assertEquals(String.valueOf(a1Other), bsp.getCustomParam("costaccount"));
        // The bill opened from that parameter shows org A1 together with the chosen account.
        FormView bill = Host.openForm(bsp.getFormId(), bsp, new CarryOverCostRuleEditPlugin());
        assertEquals(a1, CarryOverCostRuleEditPluginTest.pk(bill.getModel(), "org", -1));
        assertEquals(a1Other, CarryOverCostRuleEditPluginTest.pk(bill.getModel(), "costaccount", -1));
        Host.filterSearch(list, "org.id", String.valueOf(b));
        // B has no cost account, and no bill parameter is produced.
        assertNull(Host.showBill(list, null));
    }

    @Test
    void billRefusedWithoutCostAccountAndOrgF7WithoutPermission() {
        TestData.reset();
        build();
        ListView list = open();
        assertNull(Host.showBill(list, null));
        assertEquals("请选择“成本账簿”。", list.getMessages().get(0).text);
        assertTrue(offered("bos_org", Host.filterF7(list, "org.id").getQfilters()).isEmpty());
        // User 0 means no logged-in user; the org F7 still offers nothing.
        RequestContext.get().setCurrUserId(0L);
        assertTrue(offered("bos_org", Host.filterF7(list, "org.id").getQfilters()).isEmpty());
    }
}
