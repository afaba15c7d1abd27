/*
 * Checks the shared bill permission plugin as ProfitCenterEdit runs it. Listed operations are
 * checked against the permission item granted on the bill's own creating org, not on any cached
 * list org. Data is rebuilt per test through TestData and PcData, and edit() reopens a stored
 * profit center.
 */
package kd.bd.macc.formplugin.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bd.macc.formplugin.profitcenter.PcData;
import kd.bd.macc.formplugin.profitcenter.ProfitCenterEdit;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.QueryServiceHelper;

/** The base bill plugin run through the profit center form. */
public class PermissionEditPluginTest {
    /**
     * Reopens a stored profit center by key in edit status, with ProfitCenterEdit as its only
     * plugin.
     */
    private static FormView edit(long pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setPkId(pk);
        bill.setStatus(OperationStatus.EDIT);
        return Host.openForm("bd_profitcenter", bill, new ProfitCenterEdit());
    }

    @Test
    void billOperationsCheckedForItsOwnOrg() {
        TestData.reset();
        PcData.orgs();
        // Save is granted only on G and audit only on A, so PA (org A) can be audited but not
        // saved, and PG (org G) can be saved.
        PcData.grant("bd_profitcenter", PcData.g, PermitItemEnum.ITEM_SAVE);
        PcData.grant("bd_profitcenter", PcData.a, PermitItemEnum.ITEM_AUDIT);
        long pa = PcData.pc("PA", PcData.a, null, "A");
        long pg = PcData.pc("PG", PcData.g, null, "A");
        FormView form = edit(pa);
        Host.setValue(form, "name", "changed", -1);
        assertNull(Host.operate(form, "save"));
        assertEquals("error: 该组织无“利润中心”的“保存”权限，请联系管理员。", form.getMessages().get(0).toString());
        assertNotNull(Host.operate(form, "audit"));
        // The refused save left the stored name of PA unchanged, even though the later audit went
        // through.
        assertEquals("PA", QueryServiceHelper.queryOne("bd_profitcenter", "name", new kd.bos.orm.query.QFilter("id", "=", pa).toArray()).getString("name"));
        form = edit(pg);
        Host.setValue(form, "name", "changed", -1);
        assertNotNull(Host.operate(form, "save"));
        assertTrue(form.getMessages().isEmpty());
        // a bill with no org is not checked; unlisted operations are not checked
        form = Host.openForm("bd_profitcenter", new BillShowParameter(), new ProfitCenterEdit());
        assertNotNull(Host.operate(form, "save"));
        assertNotNull(Host.operate(form, "refresh"));
    }
}
