/*
 * Tests the batch profit center dialog, which opens for one organisation and a list of cost center
 * ids and hands them, with the chosen profit center, to its confirm operation. open adds a second
 * plugin whose afterDoOperation copies the operation's OperateOption into option, so option is
 * only set after an operation has run.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;

public class BatchSetProfitCenterEditPluginTest {
    private OperateOption option;

    /**
     * The org custom param is passed as given, be it a string id or null, while the cost center
     * ids are always 11 and 12.
     */
    private FormView open(Object org) {
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("org", org);
        param.setCustomParam("costCenterIdList", List.of(11L, 12L));
        return Host.openForm("bd_batchsetprofitcenter", param, new BatchSetProfitCenterEditPlugin(), new AbstractFormPlugin() {
            @Override
            public void afterDoOperation(AfterDoOperationEventArgs args) {
                option = ((FormOperate) args.getSource()).getOption();
            }
        });
    }

    @Test
    void confirmPassesCostCentersAndProfitCenterAndCloses() {
        TestData.reset();
        PcData.orgs();
        long pc = PcData.pc("P1", PcData.a, null, "C");
        FormView form = open(String.valueOf(PcData.a));
        assertEquals("A", ((DynamicObject) form.getModel().getValue("org")).getString("number"));
        // The org field is locked whether or not the org resolves.
        assertFalse(form.getState(FormView.ENABLE, "org", -1));
        Host.setValue(form, "profitcenter", pc, -1);
        assertTrue(Host.operate(form, "confirm").isSuccess());
        // The option carries the ids as the text [11,12] and the profit center id as a string;
        // success returns true and closes the form.
        assertEquals("[11,12]", option.getVariableValue("costCenterIdList"));
        assertEquals(String.valueOf(pc), option.getVariableValue("profitCenterId"));
        assertEquals(Boolean.TRUE, form.getReturnData());
        assertTrue(form.isClosed());
    }

    @Test
    void badOrgAndFailedConfirm() {
        TestData.reset();
        FormView form = open(null);
        assertNull(form.getModel().getValue("org"));
        assertFalse(form.getState(FormView.ENABLE, "org", -1));
        // With no profit center chosen, confirm still runs and passes 0.
        Host.operate(form, "confirm");
        assertEquals("0", option.getVariableValue("profitCenterId"));
        // the batch operation refused: an error, the form stays open
        OperationResult failed = new OperationResult();
        failed.addErrorInfo("no");
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new FormOperate(), "confirm", failed);
        form = open("1");
        // Fires afterDoOperation by hand with the failed result instead of running the operation.
        form.getProxy().fire(p -> p.afterDoOperation(args));
        assertEquals("error: 批量设置利润中心失败。", form.getMessages().get(0).toString());
        assertFalse(form.isClosed());
    }
}
