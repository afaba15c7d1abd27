/*
 * Runs CadCostBomEditPlugin on top of BOMBaseEdit, reusing the data and helpers of
 * BOMBaseEditTest. It covers new bills fed from a list's page cache, field enabling per row, the
 * key columns written on save, and F7 filters that need the creating org. open() always attaches
 * both plugins with BOMBaseEdit first, and f7() reduces an F7 to its filter text.
 */
package kd.bd.macc.formplugin.bom;

import static kd.bd.macc.formplugin.bom.BOMBaseEditTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;

class CadCostBomEditPluginTest {
    static FormView open(Object pk, String parent) {
        return BOMBaseEditTest.open("cad_bom", pk, parent, new BOMBaseEdit(), new CadCostBomEditPlugin());
    }

    /**
     * Returns null when no list parameter comes back, which happens when the plugins refuse to
     * show the F7.
     */
    static String f7(FormView v, String field, int row) {
        ListShowParameter p = Host.f7(v, field, row);
        return p == null ? null : p.getListFilterParameter().getQFilters().toString();
    }

    @Test
    void newOpenSaveOfCostBom() {
        data();
        ListView list = Host.openList("cad_bom", new ListShowParameter());
        // The list's cached manuorg reaches a new bill opened with that list as parent: fac is
        // filled in and locked, and yield rate starts at 1.
        list.getPageCache().put("manuorg", String.valueOf(fac));
        FormView v = open(null, Host.showBill(list, null).getParentPageId());
        assertEquals(0, v.getModel().getDataEntity().getBigDecimal("yieldrate").compareTo(java.math.BigDecimal.ONE));
        assertEquals(fac, v.getModel().getDataEntity().getLong("manuorg.id"));
        assertFalse(v.getState(FormView.ENABLE, "manuorg", -1));

        long aux = id("bd_auxproperty", "number", "red");
        long code = id("bd_configuredcode", "material", m2);
        DynamicObject b = bill("cad_bom", "createorg", org, "type", std, "material", m1, "auxproperty", aux, "status", "A");
        // Row 0 holds configurable m2 with owner type bos_org; row 1 holds plain m3. Only row 0
        // gets an editable configured code, and its owner stays locked.
        row(b, "entry", "entrymaterial", m2, "ownertype", "bos_org", "entryauxproperty", aux, "entryconfiguredcode", code);
        row(b, "entry", "entrymaterial", m3);
        row(b, "copentry", "copentrymaterial", m1, "copentryauxproperty", aux);
        v = open(b.getPkValue(), null);
        assertTrue(v.getState(FormView.VISIBLE, "manuorg", -1));
        assertTrue(v.getState(FormView.ENABLE, "entryconfiguredcode", 0));
        assertFalse(v.getState(FormView.ENABLE, "entryconfiguredcode", 1));
        assertFalse(v.getState(FormView.ENABLE, "owner", 0));
        assertFalse(v.getState(FormView.VISIBLE, "entryreplaceplan", -1));
        Host.setValue(v, "configuredcode", code, -1);
        // The key column joins aux property, configured code and material, sorted by field name.
        // The co-product row copies the head key. Row 0's aux property is removed on save because
        // m2 does not use it, so its key shows auxproperty:0.
        assertTrue(Host.operate(v, "save").isSuccess());
        DynamicObject saved = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(b.getPkValue(), "cad_bom");
        assertEquals("auxproperty:" + aux + "|configuredcode:" + code + "|material:" + m1, saved.getString("keycol"));
        assertEquals("auxproperty:" + aux + "|configuredcode:" + code + "|material:" + m1,
                saved.getDynamicObjectCollection("copentry").get(0).getString("copentrykeycol"));
        DynamicObject e0 = saved.getDynamicObjectCollection("entry").get(0);
        assertNull(e0.get("entryauxproperty"));
        assertEquals("auxproperty:0|configuredcode:" + code + "|material:" + m2, e0.getString("entrykeycol"));

        // Owner type bd_supplier unlocks the owner. Switching row 0 to plain m3 clears and locks
        // its configured code, and a new row starts locked.
        Host.setValue(v, "ownertype", "bd_supplier", 1);
        assertTrue(v.getState(FormView.ENABLE, "owner", 1));
        Host.setValue(v, "entrymaterial", m3, 0);
        assertNull(v.getModel().getValue("entryconfiguredcode", 0));
        assertFalse(v.getState(FormView.ENABLE, "entryconfiguredcode", 0));
        v.getModel().createNewEntryRow("entry");
        assertFalse(v.getState(FormView.ENABLE, "entryconfiguredcode", 2));
    }

    @Test
    void f7FiltersAndMissingCreateOrg() {
        data();
        id("bd_configuredcode", "material", m2);
        FormView v = open(null, null);
        // Without a creating org, both F7s are refused and each leaves the same error.
        assertNull(f7(v, "material", -1));
        assertNull(f7(v, "manuorg", -1));
        assertEquals("[error: 请选择创建组织。, error: 请选择创建组织。]", msgs(v));
        Host.setValue(v, "createorg", org, -1);
        assertEquals("[createorg in [" + org + "] +2]", f7(v, "material", -1));
        // component rows: configurable materials (M2) too, and non-production ones
        assertEquals("[createorg in [" + org + "]]", f7(v, "entrymaterial", 0));
        assertEquals("[id in [" + org + ", " + fac + "]]", f7(v, "manuorg", -1));
        Host.setValue(v, "manuorg", fac, -1);
        // With fac as manuorg, the creating-org F7 offers only org.
        assertEquals("[id in [" + org + "]]", f7(v, "createorg", -1));
        // The regex replaces the String array's default toString, which holds an identity hash, so
        // the assertion is stable.
        assertEquals("[purpose not in [B, C]]", f7(v, "type", -1).replaceAll("\\[Ljava.lang.String;@\\w+", "[B, C]"));
        v.getModel().createNewEntryRow("entry");
        // The configured-code F7 has no filter while the row has no material; once m2 is set, it
        // is limited to m2.
        assertEquals("[]", f7(v, "entryconfiguredcode", 0));
        Host.setValue(v, "entrymaterial", m2, 0);
        assertEquals("[material in [" + m2 + "]]", f7(v, "entryconfiguredcode", 0));
    }
}
