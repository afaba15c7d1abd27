/*
 * Exercises BOMBaseEdit on the cad_bom form: the states it sets on opening, its reactions to field
 * changes, its row-date checks, its entry operations and its F7 filters. data() rebuilds orgs,
 * materials and two BOM types after TestData.reset(). Its static ids and the helpers bill(),
 * row(), open(), id(), state() and msgs() are shared with the cost BOM and router tests through
 * static import. Every test must call data() first, because the static ids only point at rows of
 * the latest reset.
 */
package kd.bd.macc.formplugin.bom;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BOMBaseEditTest {
    /**
     * Keys from the latest data() run: the delegating org and its production org fac, three
     * materials, and the percent (pct) and purpose-C (std) BOM types.
     */
    static long org, fac, m1, m2, m3, pct, std;

    /** Orgs (org delegates production to fac), materials (m1 with auxiliary properties and versions,
     * m2 configurable, m3 plain; each its own master), a percent and a purpose-C type. */
    static void data() {
        TestData.reset();
        org = TestData.org("org", 0, "10", "04");
        fac = TestData.org("fac", org, "04");
        // This delegation from org to fac is why the production-org F7s in the cost tests offer
        // both org and fac.
        TestData.save("bos_org_delegation", "fromorg", org, "fromview", "10", "toorg", fac, "toview", "04");
        Object unit = TestData.save("bd_measureunit", "number", "kg").getPkValue();
        m1 = mat("M1", "isuseauxpty", true, "isenablematerialversion", true, "enableproduct", true, "baseunit", unit);
        m2 = mat("M2", "configproperties", "2", "baseunit", unit);
        m3 = mat("M3");
        pct = id("bd_bomtype", "ispercent", true, "isversion", true, "isauxpmustinput", true, "purpose", "A");
        std = id("bd_bomtype", "purpose", "C");
    }

    /**
     * Saves one row of entity from field/value pairs and returns its primary key, cast to Long.
     */
    static long id(String entity, Object... fv) {
        return (Long) TestData.save(entity, fv).getPkValue();
    }

    /**
     * The material is saved once to obtain its key, then given its number, org and a masterid
     * equal to its own key, and saved again. The F7 filters in f7Filters exclude materials by that
     * masterid.
     */
    static long mat(String number, Object... fv) {
        DynamicObject m = TestData.save("bd_material", fv);
        m.set("number", number);
        m.set("createorg", org);
        m.set("masterid", m.getPkValue());
        SaveServiceHelper.save(m);
        return (Long) m.getPkValue();
    }

    /** A stored bill of entity with head values; rows added by row(). */
    static DynamicObject bill(String entity, Object... fv) {
        return TestData.save(entity, fv);
    }

    /**
     * Adds a row to the named entry from alternating field/value pairs and saves the whole bill at
     * once, so every call persists. An odd number of arguments makes fv[i + 1] run past the end of
     * the array.
     */
    static DynamicObject row(DynamicObject bill, String entry, Object... fv) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fv.length; i += 2) {
            r.set((String) fv[i], fv[i + 1]);
        }
        SaveServiceHelper.save(bill);
        return r;
    }

    /** Opens entity (pk null: a new one, from parent page when given) with the plugins. */
    static FormView open(String entity, Object pk, String parent, AbstractFormPlugin... plugins) {
        // With a null key the form opens in ADDNEW status, otherwise in EDIT status. The parent
        // page id lets a new form read a list's page cache, as the cost BOM and router tests do.
        BillShowParameter p = new BillShowParameter();
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        p.setParentPageId(parent);
        return Host.openForm(entity, p, plugins);
    }

    /**
     * Row -1 is used throughout for head fields and whole-grid controls.
     */
    static Boolean state(FormView v, String kind, String key, int row) {
        return v.getState(kind, key, row);
    }

    static String msgs(FormView v) {
        return v.getMessages().toString();
    }

    @Test
    void openPercentAndPlainBills() {
        data();
        // A percent-type BOM for m1 with 80 as head output. On opening, the plugin adds one
        // co-product row for m1 carrying 80 and locks its material, yet the data is not marked as
        // changed.
        DynamicObject b = bill("cad_bom", "createorg", org, "type", pct, "material", m1, "status", "B", "headoutputpercent", 80);
        row(b, "entry", "entrymaterial", m1);
        row(b, "entry", "entrymaterial", m2);
        FormView v = open("cad_bom", b.getPkValue(), null, new BOMBaseEdit());
        assertEquals("[]", msgs(v));
        assertEquals(1, v.getModel().getEntryRowCount("copentry"));
        assertEquals("10740", v.getModel().getValue("copentrytype", 0));
        assertEquals(m1, ((DynamicObject) v.getModel().getValue("copentrymaterial", 0)).getPkValue());
        assertEquals(0, new BigDecimal(80).compareTo((BigDecimal) v.getModel().getValue("outputpercent", 0)));
        assertFalse(state(v, FormView.ENABLE, "copentrymaterial", 0));
        assertFalse(v.getModel().getDataChanged());
        assertTrue(state(v, FormView.VISIBLE, "outputpercent", -1));
        assertFalse(state(v, FormView.VISIBLE, "copentryqty", -1));
        assertFalse(state(v, FormView.VISIBLE, "acptbi_entry_new", -1));
        assertTrue(state(v, FormView.MUST_INPUT, "auxproperty", -1));
        // Component aux property is enabled and required only on the row whose material uses
        // auxiliary properties: row 0 (m1) does, row 1 (m2) does not.
        assertTrue(state(v, FormView.ENABLE, "entryauxproperty", 0));
        assertTrue(state(v, FormView.MUST_INPUT, "entryauxproperty", 0));
        assertFalse(state(v, FormView.ENABLE, "entryauxproperty", 1));
        assertFalse((Boolean) v.getModel().getValue("iscoproduct"));

        // A purpose-C BOM that already stores a co-product row m3 gets iscoproduct true and no
        // extra row.
        DynamicObject p = bill("cad_bom", "createorg", org, "type", std, "material", m2, "status", "A");
        row(p, "copentry", "copentrymaterial", m3, "copentrytype", "10720");
        v = open("cad_bom", p.getPkValue(), null, new BOMBaseEdit());
        assertFalse(state(v, FormView.VISIBLE, "auxproperty", -1));
        assertFalse(state(v, FormView.MUST_INPUT, "version", -1));
        assertTrue(state(v, FormView.VISIBLE, "acptbi_entry_new", -1));
        assertFalse(state(v, FormView.VISIBLE, "outputpercent", -1));
        assertTrue((Boolean) v.getModel().getValue("iscoproduct"));
        assertEquals(1, v.getModel().getEntryRowCount("copentry"));
    }

    @Test
    void fieldChangesAndRowChecks() {
        data();
        FormView v = open("cad_bom", null, null, new BOMBaseEdit());
        Host.setValue(v, "createorg", org, -1);
        Host.setValue(v, "configuredcode", id("bd_configuredcode", "material", m1), -1);
        // Choosing m1 as head material fills m1's version V1 and clears the configured code chosen
        // before it.
        Host.setValue(v, "material", m1, -1);
        DynamicObject version = (DynamicObject) v.getModel().getValue("version");
        assertEquals("V1", version.getString("number"));
        assertEquals(m1, version.getLong("material.id"));
        assertNull(v.getModel().getValue("configuredcode"));
        v.getModel().createNewEntryRow("entry");
        Host.setValue(v, "entrytype", "A", 0);
        Host.setValue(v, "entrymaterial", m1, 0);
        assertEquals("kg", v.getModel().getValue("entryunit.number", 0));
        Host.setValue(v, "entryversion", version.getPkValue(), 0);
        // Switching row 0 from m1 to m2 clears the version that belonged to m1 and disables aux
        // property, because m2 does not use it.
        Host.setValue(v, "entrymaterial", m2, 0);
        assertNull(v.getModel().getValue("entryversion", 0));
        assertFalse(state(v, FormView.ENABLE, "entryauxproperty", 0));
        Host.setValue(v, "type", std, -1);
        assertTrue(state(v, FormView.MUST_INPUT, "configuredcode", -1));
        // Quantity is numerator over denominator: 1 / 3 comes out as 0.3333333334, ten decimals
        // with the last digit rounded up.
        Host.setValue(v, "entryqtynumerator", BigDecimal.ONE, 0);
        Host.setValue(v, "entryqtydenominator", new BigDecimal(3), 0);
        assertEquals(new BigDecimal("0.3333333334"), v.getModel().getValue("entryqty", 0));
        // mistakes: zero denominator, reversed and empty row dates
        Host.setValue(v, "entryqtydenominator", BigDecimal.ZERO, 0);
        // A zero denominator yields quantity zero instead of a division error.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.getModel().getValue("entryqty", 0)));
        Date valid = new Date(86400000L * 20000);
        Host.setValue(v, "entryvaliddate", valid, 0);
        Date invalid = (Date) v.getModel().getValue("entryinvaliddate", 0);
        // An invalid date before the valid date is reverted to its previous value, and clearing
        // the valid date restores it. Each mistake leaves a tip, and the grid focus ends on the
        // valid-date cell of row 0.
        Host.setValue(v, "entryinvaliddate", new Date(0), 0);
        assertEquals(invalid, v.getModel().getValue("entryinvaliddate", 0));
        Host.setValue(v, "entryvaliddate", null, 0);
        assertEquals(valid, v.getModel().getValue("entryvaliddate", 0));
        assertEquals("[tip: 组件分录第1行“失效日期”不能为空。, tip: 组件分录第1行“失效日期”必须大于“生效日期”。, "
                + "tip: 组件分录第1行“生效日期”不能为空。]", msgs(v));
        assertEquals("entryvaliddate#0", ((EntryGrid) v.getControl("entry")).getFocusCell());

        // On a percent BOM, output percent on co-product row 0 is mirrored into headoutputpercent.
        Host.setValue(v, "type", pct, -1);
        Host.setValue(v, "outputpercent", new BigDecimal(70), 0);
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) v.getModel().getValue("headoutputpercent")));
        // The edits were never saved, so closing asks about changed data.
        assertTrue(Host.close(v).isCheckDataChange());
    }

    @Test
    void operationsOnPercentBill() {
        data();
        DynamicObject b = bill("cad_bom", "createorg", org, "type", pct, "material", m1, "status", "A");
        FormView v = open("cad_bom", b.getPkValue(), null, new BOMBaseEdit());
        // Save is refused while the main product's output percent is still zero.
        assertNull(Host.operate(v, "save"));
        assertTrue(msgs(v).endsWith("tip: 主产品产出比例必须大于0。]"));
        v.getMessages().clear();
        Host.setValue(v, "outputpercent", new BigDecimal(60), 0);
        v.getModel().createNewEntryRow("copentry");
        Host.setValue(v, "copentrymaterial", m3, 1);
        ((EntryGrid) v.getControl("copentry")).selectRows(1, 0);
        assertNull(Host.operate(v, "deletecopentry"));
        assertNull(Host.operate(v, "insertentry_cop"));
        assertEquals("[tip: 主产品不允许删除。, tip: 主产品前不允许插入行。]", msgs(v));
        // Submit sets status B and iscoproduct and refreshes the version cell of co-product row 1.
        // Afterwards closing no longer asks about changes, while unsubmit returns the bill to A
        // and to a changed state.
        assertTrue(Host.operate(v, "submit").isSuccess());
        assertEquals("B", v.getModel().getValue("status"));
        assertTrue(v.getModel().getDataEntity().getBoolean("iscoproduct"));
        assertTrue(v.getUpdatedViews().contains("copentryversion#1"));
        assertFalse(Host.close(v).isCheckDataChange());
        Host.operate(v, "unsubmit");
        assertEquals("A", v.getModel().getValue("status"));
        assertTrue(state(v, FormView.VISIBLE, "acptbi_copentry_delete", -1));
        assertTrue(Host.close(v).isCheckDataChange());
        Host.operate(v, "delete");
        // After delete, the head material is editable again.
        assertTrue(state(v, FormView.ENABLE, "material", -1));
    }

    @Test
    void f7Filters() {
        data();
        DynamicObject b = bill("cad_bom", "createorg", org, "type", std, "material", m1);
        row(b, "entry", "entrymaterial", m2);
        row(b, "copentry", "copentrymaterial", m3);
        FormView v = open("cad_bom", b.getPkValue(), null, new BOMBaseEdit());
        // The version F7 is limited to the head material. Each material F7 excludes the masterids
        // already used elsewhere: the head excludes component and co-product materials, a
        // component row excludes head and co-product, and a co-product row excludes all three.
        assertEquals("[material = " + m1 + "]", Host.f7(v, "version", -1).getListFilterParameter().getQFilters().toString());
        assertEquals("[masterid not in [" + m2 + ", " + m3 + "]]", Host.f7(v, "material", -1).getListFilterParameter().getQFilters().toString());
        assertEquals("[masterid not in [" + m1 + ", " + m3 + "]]", Host.f7(v, "entrymaterial", 0).getListFilterParameter().getQFilters().toString());
        assertEquals("[masterid not in [" + m1 + ", " + m2 + ", " + m3 + "]]", Host.f7(v, "copentrymaterial", 0).getListFilterParameter().getQFilters().toString());
        assertEquals("[material = " + m2 + "]", Host.f7(v, "entryversion", 0).getListFilterParameter().getQFilters().toString());
        // mistake: no user
        RequestContext.get().setCurrUserId(0L);
        assertTrue(Host.f7(v, "version", -1).getListFilterParameter().getQFilters().isEmpty());
        assertEquals("[tip: 获取当前用户ID失败。]", msgs(v));
    }
}
