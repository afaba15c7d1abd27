/*
 * Tests the profit center group edit form: on a new group createorg and parent are editable, the
 * createorg F7 offers only orgs holding the group new permission, and the profit center rows' F7
 * needs a create org first. Switching type to stdpcg empties the rows and hides the advconap
 * panel, and the parent F7 follows the type. An existing child group opens with createorg and
 * parent locked.
 */
package kd.bd.macc.formplugin.profitcenter;

import static kd.bd.macc.formplugin.profitcenter.ProfitCenterEditTest.pick;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;

public class ProfitCenterGroupEditTest {
    @Test
    void groupFormLimitsLookupsAndClearsRowsOfStandardGroups() {
        TestData.reset();
        PcData.orgs();
        // Only A holds the new permission, so the createorg F7 should offer A alone.
        PcData.grant("bd_profitcentergroup", PcData.a, PermitItemEnum.ITEM_NEW);
        PcData.pc("P1", PcData.g, null, "C");
        long p2 = PcData.pc("P2", PcData.a, null, "C");
        PcData.pc("P3", PcData.b, null, "C");
        PcData.pc("P4", PcData.a, null, "C");
        long std = PcData.group("01", 0L, "stdpcg", "C");
        PcData.group("02", 0L, "other", "C");
        FormView form = Host.openForm("bd_profitcentergroup_std", new BillShowParameter(), new ProfitCenterGroupEdit());
        assertTrue(form.getState(FormView.ENABLE, "createorg", -1));
        assertTrue(form.getState(FormView.ENABLE, "parent", -1));
        // no create org yet: the profit center lookup is refused with a tip
        assertNull(Host.f7(form, "profitcenter", 0));
        assertEquals("tip: 请填写“创建组织”。", form.getMessages().get(0).toString());
        assertEquals(List.of("A"), pick(Host.f7(form, "createorg", -1)));
        Host.setValue(form, "createorg", PcData.a, -1);
        // Type other shows advconap, the panel holding the profit center rows.
        Host.setValue(form, "type", "other", -1);
        assertTrue(form.getState(FormView.VISIBLE, "advconap", -1));
        form.getModel().createNewEntryRow("entryentity");
        Host.setValue(form, "profitcenter", p2, 0);
        // The second, empty row is the one whose F7 is checked, so P2 on row 0 is the profit
        // center already in use.
        form.getModel().createNewEntryRow("entryentity");
        // A's and its superior G's profit centers, less the one already in the rows
        assertEquals(List.of("P1", "P4"), pick(Host.f7(form, "profitcenter", 1)));
        // With type other the parent F7 lists only 02, the one group of that type.
        assertEquals(List.of("02"), pick(Host.f7(form, "parent", -1)));
        Host.setValue(form, "type", "stdpcg", -1);
        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        assertFalse(form.getState(FormView.VISIBLE, "advconap", -1));
        assertEquals(List.of("01"), pick(Host.f7(form, "parent", -1)));
        // an existing group with parent and create org: both locked, the rows tab hidden
        long child = (Long) TestData.save("bd_profitcentergroup", "number", "01.01", "parent", std, "type", "stdpcg",
                "createorg", PcData.a).getPkValue();
        BillShowParameter edit = new BillShowParameter();
        edit.setPkId(child);
        edit.setStatus(OperationStatus.EDIT);
        form = Host.openForm("bd_profitcentergroup_std", edit, new ProfitCenterGroupEdit());
        assertFalse(form.getState(FormView.ENABLE, "createorg", -1));
        assertFalse(form.getState(FormView.ENABLE, "parent", -1));
        assertFalse(form.getState(FormView.VISIBLE, "advconap", -1));
    }
}
