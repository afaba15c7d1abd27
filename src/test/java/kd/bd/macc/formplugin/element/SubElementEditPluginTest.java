/*
 * Tests the sub-element edit form: the defaults a new record gets, the duplicate-number check, the
 * link rows and service calls a save causes, and how toggling supmaterielcount rewrites price and
 * rate bills. setUp saves an element type and element 02; open passes both ids and a type code as
 * custom parameters. params saves three parameter rows, each as the string true or false, which
 * switch the form's behaviour in these tests.
 */
package kd.bd.macc.formplugin.element;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

class SubElementEditPluginTest {
    private long et, fee;

    @BeforeEach
    void setUp() {
        TestData.reset();
        et = (Long) TestData.save("cad_elementtype", "number", "ET").getPkValue();
        fee = (Long) TestData.save("cad_element", "number", "02", "type", "002", "elementtype", et).getPkValue();
    }

    private static void params(boolean sync, boolean byElement, boolean compression) {
        TestData.save("cad_bgparam", "paramkey", "SubElement_Sync", "paramvalue", String.valueOf(sync));
        TestData.save("cal_bgparam", "paramkey", "cal_by_cost_element", "paramvalue", String.valueOf(byElement));
        TestData.save("cal_bgparam", "paramkey", "cal_bal_data_compression", "paramvalue", String.valueOf(compression));
    }

    /**
     * A null pk opens an ADDNEW form; any other value opens that record in EDIT status.
     */
    private FormView open(String type, Long pk) {
        BillShowParameter p = new BillShowParameter();
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setPkId(pk);
        p.setCustomParam("type", type);
        p.setCustomParam("element", fee);
        p.setCustomParam("elementtype", et);
        return Host.openForm("cad_subelement", p, new SubElementEditPlugin());
    }

    @Test
    void newRecordTakesDefaultsAndRefusesDuplicateNumber() {
        // With no parameter rows saved, type 003 gets costbehavior B, syncflag true and a hidden
        // supmaterielcount.
        FormView v = open("003", null);
        assertEquals("003", v.getModel().getValue("type"));
        assertEquals("B", v.getModel().getValue("costbehavior"));
        assertEquals(true, v.getModel().getValue("syncflag"));
        assertEquals(false, v.getState(FormView.VISIBLE, "supmaterielcount", -1));
        // With sync and by-element on, type 002 gets costbehavior A and syncflag false, and
        // supmaterielcount has no visibility state set.
        params(true, true, false);
        v = open("002", null);
        assertEquals("A", v.getModel().getValue("costbehavior"));
        assertEquals(false, v.getModel().getValue("syncflag"));
        assertNull(v.getState(FormView.VISIBLE, "supmaterielcount", -1));
        TestData.save("cad_subelement", "number", "X1");
        // The padded " X1 " still collides with the saved X1, so save returns null, reports the
        // number as taken and stores nothing.
        Host.setValue(v, "number", " X1 ", -1);
        assertNull(Host.operate(v, "save"));
        assertEquals("“编码”已存在。", v.getMessages().get(0).text);
        assertEquals(1, QueryServiceHelper.query("cad_subelement", "id", null).size());
    }

    @Test
    void saveAuditsLinksOnceAndCallsCalcWhenAllParametersOn() {
        // Runs the same flow with every parameter off, then on; setUp runs again each pass to
        // rebuild the element rows.
        for (boolean on : new boolean[] {false, true}) {
            TestData.reset();
            setUp();
            params(on, on, on);
            FormView v = open("001", null);
            Host.setValue(v, "number", "N1", -1);
            // Saving twice still leaves one cad_elementdetail row and status C.
            Host.operate(v, "save");
            Host.operate(v, "save");
            long id = (Long) v.getModel().getValue("id");
            assertEquals("C", BusinessDataServiceHelper.loadSingle(id, "cad_subelement").getString("status"));
            assertEquals(1, QueryServiceHelper.query("cad_elementdetail", "element,elementtype",
                    new QFilter("subelement", "=", id).toArray()).size());
            // Only with all three on are calls dispatched, two across the two saves, the first
            // carrying a map from sub-element id to element id.
            assertEquals(on ? 2 : 0, DispatchServiceHelper.getCalls().size());
            if (on) {
                assertEquals(Map.of(id, fee), ((Object[]) DispatchServiceHelper.getCalls().get(0)[4])[0]);
            }
        }
    }

    @Test
    void baseCostChangeRecalculatesSimulationBills() {
        // SIM (type 1) has both a price bill and a rate bill, STD (type 0) only a price bill; x is
        // the 002 sub-element under edit.
        long sim = (Long) TestData.save("cad_costtype", "number", "SIM", "type", "1").getPkValue();
        long std = (Long) TestData.save("cad_costtype", "number", "STD", "type", "0").getPkValue();
        long m1 = (Long) TestData.save("cad_subelement", "number", "M1", "type", "001").getPkValue();
        long m2 = (Long) TestData.save("cad_subelement", "number", "M2", "type", "001").getPkValue();
        long x = (Long) TestData.save("cad_subelement", "number", "X", "type", "002", "status", "C", "costbehavior", "A").getPkValue();
        long p1 = bill("cad_purprices", sim, m1, "100", m2, "150", x, "0");
        long p2 = bill("cad_purprices", std, m1, "100", x, "7");
        long r1 = bill("cad_stdratesetting", sim, m1, "3", x, "5");
        FormView v = open("002", x);
        Host.operate(v, "save");
        // A save with supmaterielcount unchanged leaves p1's amount at 0, since bill() never sets
        // it.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(p1, "cad_purprices").getBigDecimal("amount")));
        // Turning it on prices x's row in p1 at 12.5, which is r1's 5% of the 100 + 150 material
        // prices, making the amount 100 + 150 + 12.5 = 262.5.
        Host.setValue(v, "supmaterielcount", true, -1);
        Host.operate(v, "save");
        DynamicObject p = BusinessDataServiceHelper.loadSingle(p1, "cad_purprices");
        assertEquals(0, new BigDecimal("12.5").compareTo(p.getDynamicObjectCollection("entryentity").get(2).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("262.5").compareTo(p.getBigDecimal("amount")));
        // Turning it off drops x's row from p1, giving 250, and from r1, leaving only m1; p2 under
        // STD keeps both rows.
        Host.setValue(v, "supmaterielcount", false, -1);
        Host.operate(v, "save");
        p = BusinessDataServiceHelper.loadSingle(p1, "cad_purprices");
        assertEquals(2, p.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, new BigDecimal("250").compareTo(p.getBigDecimal("amount")));
        DynamicObjectCollection rates = BusinessDataServiceHelper.loadSingle(r1, "cad_stdratesetting").getDynamicObjectCollection("entryentity");
        assertEquals(1, rates.size());
        assertEquals(m1, rates.get(0).getLong("subelement.id"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(p2, "cad_purprices").getDynamicObjectCollection("entryentity").size());
    }

    /**
     * rows alternates sub-element ids and decimal strings; the value goes to price for
     * cad_purprices and to stdrate for any other entity, and the header amount stays unset.
     */
    private static long bill(String entity, long costtype, Object... rows) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(entity);
        b.set("costtype", costtype);
        DynamicObjectCollection entry = b.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject row = entry.addNew();
            row.set("subelement", rows[i]);
            row.set(entity.equals("cad_purprices") ? "price" : "stdrate", new BigDecimal((String) rows[i + 1]));
        }
        SaveServiceHelper.save(b);
        return (Long) b.getPkValue();
    }
}
