/*
 * Tests the profit center edit form: opened in ADDNEW with createorg and profitcentergroup custom
 * parameters, it prefills both fields and locks createorg, its createorg F7 offers only orgs of
 * the org pattern that hold the new permission, and its group F7 offers only standard groups. A
 * second open without parameters leaves createorg empty and editable.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterEditTest {
    /**
     * Runs the F7's own filters against its bill form and returns the numbers sorted, so tests
     * compare the exact offered set; ProfitCenterGroupEditTest reuses it.
     */
    static List<String> pick(ListShowParameter f7) {
        return QueryServiceHelper.query(f7.getBillFormId(), "number", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void newProfitCenterPrefilledAndLookupsLimited() {
        TestData.reset();
        PcData.orgs();
        TestData.org("X", 0, "15");
        PcData.grant("bd_profitcenter", PcData.g, PermitItemEnum.ITEM_NEW);
        PcData.grant("bd_profitcenter", PcData.a, PermitItemEnum.ITEM_NEW);
        // Only group 01 has the stdpcg type, so it is the single group the group F7 should offer;
        // 02, of type other, is the counter case.
        long grp = PcData.group("01", 0L, "stdpcg", "C");
        PcData.group("02", 0L, "other", "C");
        BillShowParameter bill = new BillShowParameter();
        bill.setStatus(OperationStatus.ADDNEW);
        bill.setCustomParam("createorg", String.valueOf(PcData.a));
        bill.setCustomParam("profitcentergroup", grp);
        FormView form = Host.openForm("bd_profitcenter", bill, new ProfitCenterEdit());
        assertEquals("A", ((DynamicObject) form.getModel().getValue("createorg")).getString("number"));
        assertEquals("01", ((DynamicObject) form.getModel().getValue("profitcentergroup")).getString("number"));
        assertFalse(form.getState(FormView.ENABLE, "createorg", -1));
        // G and A are permitted; X is not of the org pattern nor permitted
        assertEquals(List.of("A", "G"), pick(Host.f7(form, "createorg", -1)));
        assertEquals(List.of("01"), pick(Host.f7(form, "profitcentergroup", -1)));
        // no org passed: createorg stays open; a grant on all orgs still keeps the org pattern
        PcData.grant("bd_profitcenter", 0L, PermitItemEnum.ITEM_NEW);
        form = Host.openForm("bd_profitcenter", new BillShowParameter(), new ProfitCenterEdit());
        assertNull(form.getModel().getValue("createorg"));
        assertTrue(form.getState(FormView.ENABLE, "createorg", -1));
        // B had no grant before this open, so its presence comes from the org 0 grant, while X,
        // never switched to the pattern by orgs(), still stays out.
        assertEquals(List.of("A", "B", "G"), pick(Host.f7(form, "createorg", -1)));
    }
}
