/*
 * Tests the field map list: after a filter search on businessbill.id the new-bill parameter
 * carries that bill, so the edit form opened with it prefills the name and rows, but only while
 * the bill has no saved map. It also checks that disable from the list asks first.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ProfitCenterFieldListPluginTest {
    @Test
    void searchedBillGoesToNewMap() {
        TestData.reset();
        TestData.save("bos_businessobject", "id", "fm_testbill", "number", "fm_testbill", "name", "测试单据");
        TestData.save("bos_businessobject", "id", "fm_material", "number", "fm_material", "name", "物料");
        ListView list = Host.openList("bd_profitcenterfieldmap", new ListShowParameter(), new ProfitCenterFieldListPlugin());
        // With no filter search yet, the new bill gets no businessbill parameter.
        assertNull(Host.showBill(list, null).getCustomParam("businessbill"));
        Host.filterSearch(list, "businessbill.id", "fm_testbill");
        BillShowParameter bill = Host.showBill(list, null);
        assertEquals("fm_testbill", bill.getCustomParam("businessbill"));
        FormView view = Host.openForm("bd_profitcenterfieldmap", bill, new ProfitCenterFieldEditPlugin());
        assertEquals("测试单据", view.getModel().getValue("name"));
        // fm_testbill's profit center fields give the three prefilled rows.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        Host.operate(view, "save");
        // a bill that has a map already is not prefilled again
        view = Host.openForm("bd_profitcenterfieldmap", Host.showBill(list, null), new ProfitCenterFieldEditPlugin());
        assertNull(view.getModel().getValue("businessbill"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        // disable asks first and runs only on Yes
        Object pk = BusinessDataServiceHelper.load("bd_profitcenterfieldmap", "id", null)[0].getPkValue();
        ((BillList) list.getControl("billlistap")).select(pk);
        // The single saved map is selected first; false means disable has not run yet and a
        // confirmation is pending.
        assertFalse(Host.itemClick(list, "tbldisable", "disable"));
        Host.confirm(list, MessageBoxResult.No);
        assertEquals("", BusinessDataServiceHelper.loadSingle(pk, "bd_profitcenterfieldmap").get("enable"));
        Host.confirm(list, MessageBoxResult.Yes);
        assertEquals("0", BusinessDataServiceHelper.loadSingle(pk, "bd_profitcenterfieldmap").get("enable"));
        // Only one disable reached the operations, showing the No answer invoked nothing.
        assertEquals("[disable]", list.getInvokedOperations().toString());
    }
}
