/*
 * Tests the profit center mapping edit form's F7 filters and its guard on the cal flag. orgs()
 * builds a small org tree with G set to pattern 7, pc saves profit centers in chosen status and
 * enable states, and f7 runs an F7's own filters to list the numbers it would offer. The test
 * checks the profit center and bizorg lookups as org changes, then that unticking cal is refused
 * for a profit center a cost account uses.
 */
package kd.bd.macc.formplugin.profitcenter.profitcentermapping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ProfitCenterMappingEditPluginTest {
    /**
     * Org keys shared by orgs() and the test, replaced by each orgs() call.
     */
    static long g, c, b1, b2, b3;

    /** Org unit view: group G (pattern 7) > C > B1, B2; G > B3. */
    static void orgs() {
        g = TestData.org("G", 0, "15");
        c = TestData.org("C", g, "15");
        b1 = TestData.org("B1", c, "15");
        b2 = TestData.org("B2", c, "15");
        b3 = TestData.org("B3", g, "15");
        DynamicObject group = BusinessDataServiceHelper.loadSingle(g, "bos_org");
        group.set("orgpattern", 7L);
        SaveServiceHelper.save(group);
    }

    private static long pc(String number, long org, String status, String enable) {
        return (Long) TestData.save("bd_profitcenter", "number", number, "createorg", org, "status", status, "enable", enable).getPkValue();
    }

    /** Numbers of the records the F7 list shows. */
    static List<String> listed(String entity, List<QFilter> filters) {
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query(entity, "number", filters.toArray(new QFilter[0])).forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    private static List<String> f7(FormView view, String field) {
        ListShowParameter list = Host.f7(view, field, -1);
        return listed(list.getBillFormId(), list.getListFilterParameter().getQFilters());
    }

    @Test
    void f7AndCalGuard() {
        TestData.reset();
        orgs();
        long p1 = pc("P1", g, "C", "1"), p2 = pc("P2", c, "C", "1");
        pc("P3", g, "A", "1");
        pc("P4", g, "C", "0");
        pc("P5", b1, "C", "1");
        TestData.save("bd_profitcentermapping", "profitcenter", p2, "bizorg", b2, "billstatus", "C");
        TestData.save("bd_profitcentermapping", "profitcenter", p1, "bizorg", b1, "billstatus", "A");
        for (long org : new long[] {b1, b2, b3}) {
            // Grants go to B1, B2 and B3 only; G and C are never granted, and the bizorg F7 offers
            // neither of them.
            PermissionServiceHelper.grant(TestData.USER, org, "", "");
        }
        BillShowParameter p = new BillShowParameter();
        p.setStatus(OperationStatus.ADDNEW);
        FormView view = Host.openForm("bd_profitcentermapping", p, new ProfitCenterMappingEditPlugin());
        assertEquals(List.of(), f7(view, "profitcenter"));
        assertEquals(List.of(), f7(view, "bizorg"));
        Host.setValue(view, "org", c, -1);
        // P1 alone: P3 is in status A, P4 is disabled, and P2 and P5, though audited and enabled,
        // are not offered under C.
        assertEquals(List.of("P1"), f7(view, "profitcenter"));
        // B2, which already has a mapping in status C, is left out here and under G, while B1,
        // mapped only in status A, stays; B3 joins once G is the org, as it sits directly below G.
        assertEquals(List.of("B1"), f7(view, "bizorg"));
        Host.setValue(view, "org", g, -1);
        assertEquals(List.of("B1", "B3"), f7(view, "bizorg"));
        // unticking "cal" on a profit center a cost account uses is refused
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("number", "CA1");
        account.getDynamicObjectCollection("profitcenterentry").addNew().set("profitcenter", p1);
        SaveServiceHelper.save(account);
        Host.setValue(view, "profitcenter", p1, -1);
        // cal is ticked first so the untick below is a real change the plugin can reject.
        Host.setValue(view, "cal", true, -1);
        Host.setValue(view, "cal", false, -1);
        // The value is put back to true, and one tip names the profit center and the cost account
        // number.
        assertEquals(true, view.getModel().getValue("cal"));
        assertEquals("[tip: 利润中心“P1”已被成本账簿“CA1”使用。]", view.getMessages().toString());
        Host.setValue(view, "profitcenter", p2, -1);
        Host.setValue(view, "cal", false, -1);
        assertEquals(false, view.getModel().getValue("cal"));
        // P2 is used by no cost account, so cal clears freely and no second message appears.
        assertEquals(1, view.getMessages().size());
    }
}
