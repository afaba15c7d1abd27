/*
 * Tests CostTypeEditPlugin on cad_costtype and the relation dialog plugin
 * CostTypeSettingEditPlugin. data() builds org O1 with base currency CNY, elements of two element
 * types, and four cost types with type codes 0, 2, 1 and 1. Relations between cost types are
 * costtypeentry rows holding the related type, an attribute and a default flag. The app id given
 * to open() ("sca" or "aca") decides which rows, combo items and fields show and which dialog a
 * save opens. A save that opens the dialog is finished by the dialog's OK, which writes relation
 * rows on every involved cost type and refreshes the parent form.
 */
package kd.bd.macc.formplugin.costtype;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class CostTypeEditPluginTest {
    /**
     * Keys of org O1, the two currencies and the cost types A, P, S1 and S2 from the latest data()
     * run.
     */
    static long org, cny, usd, a, p, s1, s2;

    /** Org O1 (base currency CNY), elements E03/E01/E02 of ET001, cost types A (0), P (2), S1, S2 (1). */
    static void data() {
        TestData.reset();
        org = TestData.org("O1", 0, "10");
        // The current org is O1, so a new cost type starts with O1's base currency.
        RequestContext.get().setOrgId(org);
        cny = id(TestData.save("bd_currency", "number", "CNY", "name", "CNY"));
        usd = id(TestData.save("bd_currency", "number", "USD", "name", "USD"));
        TestData.save("bd_accountingsys_base", "baseacctorg", org, "basecurrrency", cny);
        long et = id(TestData.save("cad_elementtype", "number", "ET001"));
        // X01 belongs to another element type, so the element rows of ET001 hold only E01 to E03.
        TestData.save("cad_element", "number", "X01", "elementtype", id(TestData.save("cad_elementtype", "number", "ET002")));
        for (String n : new String[] {"E03", "E01", "E02"}) {
            TestData.save("cad_element", "number", n, "elementtype", et);
        }
        a = ct("A", "0");
        p = ct("P", "2");
        s1 = ct("S1", "1");
        s2 = ct("S2", "1");
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * isupdate is stored as true only for type "0", the rule fieldRules expects the form to keep
     * as well.
     */
    static long ct(String number, String type) {
        return id(TestData.save("cad_costtype", "number", number, "name", number, "type", type, "status", "A",
                "currency", cny, "createorg", org, "isupdate", "0".equals(type)));
    }

    /** Stores relation rows (cost type, attribute, default) on a cost type. */
    static void link(long owner, Object... rows) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(owner, "cad_costtype");
        for (int i = 0; i < rows.length; i += 3) {
            DynamicObject row = o.getDynamicObjectCollection("costtypeentry").addNew();
            row.set("costtype", rows[i]);
            row.set("costtypeattr", rows[i + 1]);
            row.set("default", rows[i + 2]);
        }
        SaveServiceHelper.save(o);
    }

    static FormView open(String app, Long pk) {
        BillShowParameter sp = new BillShowParameter();
        sp.setAppId(app);
        if (pk != null) {
            sp.setPkId(pk);
            sp.setStatus(OperationStatus.EDIT);
        }
        return Host.openForm("cad_costtype", sp, new CostTypeEditPlugin());
    }

    /** Opens the last form the view showed, with the relation dialog's plugin. */
    static FormView dialog(FormView parent) {
        List<FormShowParameter> shown = parent.getShownForms();
        FormShowParameter sp = shown.get(shown.size() - 1);
        return Host.openForm(sp.getFormId(), sp, new CostTypeSettingEditPlugin());
    }

    /**
     * Relations come back as "number:attr", with "*" marking the default, and sorted, so
     * assertions do not depend on stored row order.
     */
    static List<String> related(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "cad_costtype").getDynamicObjectCollection("costtypeentry").stream()
                .map(r -> r.getString("costtype.number") + ":" + r.getString("costtypeattr") + (r.getBoolean("default") ? "*" : ""))
                .sorted().collect(Collectors.toList());
    }

    static List<String> entry(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void openCostType() {
        data();
        // P is related to A (attribute 0), to S1 (attribute 1, default) and to S2, and a
        // cad_purprices row refers to P.
        link(p, a, "0", false, s1, "1", true, s2, "1", false);
        TestData.save("cad_purprices", "costtype", p);
        FormView v = open("sca", p);
        assertEquals("ET001", v.getModel().getDataEntity().getString("elementtype.number"));
        // Element rows are sorted by number even though E03 was created first; default can be
        // edited on rows 1 and 2 but not on row 0.
        assertEquals(Arrays.asList("E01", "E02", "E03"), entry(v, "elemententry", "element.number"));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(v.getState(FormView.ENABLE, "default", 0),
                v.getState(FormView.ENABLE, "default", 1), v.getState(FormView.ENABLE, "default", 2)));
        for (String f : new String[] {"currency", "type", "isupdate", "isuseversion"}) {
            assertFalse(v.getState(FormView.ENABLE, f, -1), f);
        }
        assertFalse(v.getModel().getDataChanged());
        // Save on a type that already has relations goes straight through.
        assertTrue(Host.itemClick(v, "bar_save", "save"));
        // In aca the same type shows only the S1 relation, offers types 1 and 2 only, and hides
        // default.
        FormView aca = open("aca", p);
        assertEquals(3, aca.getModel().getEntryRowCount("elemententry"));
        assertEquals(Arrays.asList("S1"), entry(aca, "costtypeentry", "costtype.number"));
        assertEquals(Arrays.asList("1", "2"), ((ComboEdit) aca.getControl("type")).getComboItems().stream()
                .map(i -> i.getValue()).collect(Collectors.toList()));
        assertFalse(aca.getState(FormView.VISIBLE, "default", -1));
        FormView added = open("sca", null);
        assertEquals(cny, added.getModel().getDataEntity().getLong("currency.id"));
        assertFalse(added.getModel().getDataChanged());
    }

    @Test
    void lockRules() {
        data();
        // A is referenced by a cad_bomsetting row but audited, and its currency lock is left unset
        // (null). P, unused here, has its type lock left unset. System type S1 has its type locked
        // but not isuseversion.
        TestData.save("cad_bomsetting", "costtype", a);
        DynamicObject c = BusinessDataServiceHelper.loadSingle(a, "cad_costtype");
        c.set("status", "C");
        SaveServiceHelper.save(c);
        DynamicObject sys = BusinessDataServiceHelper.loadSingle(s1, "cad_costtype");
        sys.set("issystem", true);
        SaveServiceHelper.save(sys);
        assertNull(open("sca", a).getState(FormView.ENABLE, "currency", -1), "used but audited");
        assertNull(open("sca", p).getState(FormView.ENABLE, "type", -1), "unused");
        FormView v = open("sca", s1);
        assertFalse(v.getState(FormView.ENABLE, "type", -1));
        assertNull(v.getState(FormView.ENABLE, "isuseversion", -1));
        assertFalse(v.getState(FormView.VISIBLE, "default", -1), "simulation cost");
    }

    @Test
    void fieldRules() {
        data();
        long o2 = TestData.org("O2", 0, "10");
        long o3 = TestData.org("O3", 0, "10");
        TestData.save("bd_accountingsys_base", "baseacctorg", o2, "basecurrrency", usd);
        FormView v = open("sca", null);
        // Changing the org of a new type copies that org's base currency; O3 has none, so the
        // currency is cleared. An existing type keeps CNY.
        Host.setValue(v, "createorg", o2, -1);
        assertEquals(usd, v.getModel().getDataEntity().getLong("currency.id"));
        Host.setValue(v, "createorg", o3, -1);
        assertNull(v.getModel().getValue("currency"));
        // Type 0 forces isupdate on, and type 2 forces it off.
        Host.setValue(v, "type", "0", -1);
        assertEquals(true, v.getModel().getValue("isupdate"));
        Host.setValue(v, "type", "2", -1);
        assertEquals(false, v.getModel().getValue("isupdate"));
        FormView edit = open("sca", a);
        Host.setValue(edit, "createorg", o2, -1);
        assertEquals(cny, edit.getModel().getDataEntity().getLong("currency.id"));
    }

    @Test
    void saveGuard() {
        data();
        FormView v = open("sca", null);
        Host.setValue(v, "number", "A2", -1);
        Host.setValue(v, "type", "0", -1);
        Host.setValue(v, "isupdate", false, -1);
        // Type 0 without isupdate is refused, and id stays 0, so nothing was stored.
        assertFalse(Host.itemClick(v, "bar_save", "save"));
        assertEquals("tip: 核算成本属性下必须勾选“允许更新”。", v.getMessages().get(0).toString());
        assertEquals(0L, v.getModel().getDataEntity().getLong("id"));
        Host.setValue(v, "isupdate", true, -1);
        assertTrue(Host.itemClick(v, "bar_save", "save"));
        assertTrue(v.getModel().getDataEntity().getLong("id") != 0L);
    }

    /** Saving opens the dialog, its OK returns the map and closes it, and the relations are rebuilt. */
    @Test
    void relationRoundTrip() {
        data();
        FormView v = open("sca", null);
        Host.setValue(v, "number", "A2", -1);
        Host.setValue(v, "name", "A2", -1);
        Host.setValue(v, "type", "0", -1);
        assertTrue(Host.itemClick(v, "bar_save", "save"));
        long a2 = v.getModel().getDataEntity().getLong("id");
        // The first save of a new type opens cad_costtypesetting with its type, its id and its
        // currency, the currency under the key "currey" as spelled.
        FormShowParameter sp = v.getShownForms().get(0);
        assertEquals("cad_costtypesetting", sp.getFormId());
        assertEquals("0", sp.getCustomParam("type"));
        assertEquals(a2, sp.getCustomParam("id"));
        assertEquals(cny, sp.getCustomParam("currey"));
        FormView d = dialog(v);
        // The dialog fixes accountcost to the new A2 and locks it.
        assertEquals(a2, d.getModel().getDataEntity().getLong("accountcost.id"));
        assertFalse(d.getState(FormView.ENABLE, "accountcost", -1));
        Host.setValue(d, "plancost", p, -1);
        Host.setValue(d, "mulsimulationcost", new Object[] {s1, s2}, -1);
        Host.setValue(d, "simulationcost", s1, -1);
        // OK closes the dialog and returns a map keyed "mulsimulationCost". A2 and P each get the
        // other plus S1 as default and S2. S1 and S2 each get A2 and P.
        Host.click(d, "btnok");
        assertTrue(d.isClosed());
        assertEquals(Arrays.asList(s1, s2), ((Map<?, ?>) d.getReturnData()).get("mulsimulationCost"));
        assertEquals(Arrays.asList("P:2", "S1:1*", "S2:1"), related(a2));
        assertEquals(Arrays.asList("A2:0", "S1:1*", "S2:1"), related(p));
        assertEquals(Arrays.asList("A2:0", "P:2"), related(s1));
        assertEquals(Arrays.asList("A2:0", "P:2"), related(s2));
        // OK also refreshes the parent form, which now shows three relation rows.
        assertTrue(v.getInvokedOperations().contains("refresh"));
        assertEquals(3, v.getModel().getEntryRowCount("costtypeentry"));
        // A second save finds relations and opens no dialog; audit adds one more refresh, two in
        // total.
        assertTrue(Host.itemClick(v, "bar_save", "save"));
        assertEquals(1, v.getShownForms().size(), "relations exist: no dialog");
        Host.operate(v, "audit");
        assertEquals(Arrays.asList("refresh", "refresh"), v.getInvokedOperations());
    }

    /** aca: a new plan cost opens the aca dialog; a default simulation cost outside the chosen ones passes. */
    @Test
    void acaRoundTrip() {
        // Type 2 in aca opens cad_costtypesettingforaca with plancost fixed to the new P2.
        data();
        FormView v = open("aca", null);
        Host.setValue(v, "number", "P2", -1);
        Host.setValue(v, "type", "2", -1);
        Host.itemClick(v, "bar_save", "save");
        long p2 = v.getModel().getDataEntity().getLong("id");
        FormView d = dialog(v);
        assertEquals("cad_costtypesettingforaca", d.getFormShowParameter().getFormId());
        assertEquals(p2, d.getModel().getDataEntity().getLong("plancost.id"));
        // S2 is the default although only S1 is among the chosen ones; the save still passes and
        // stores S2 as default.
        Host.setValue(d, "simulationcost", s2, -1);
        Host.setValue(d, "mulsimulationcost", new Object[] {s1}, -1);
        Host.click(d, "btnok");
        assertTrue(d.isClosed());
        assertEquals(Arrays.asList("S1:1", "S2:1*"), related(p2));
        assertEquals(Arrays.asList("P2:2"), related(s2));
        // The aca relation entry shows S2, the default, and not S1.
        assertEquals(Arrays.asList("S2"), entry(v, "costtypeentry", "costtype.number"));
    }
}
