/*
 * Checks CadRouterEditPlugin on cad_router with the data of BOMBaseEditTest. manuorg defaults from
 * the list's page cache, the F7s need the creating org, save writes a key column, and workstation
 * and production-org values move between the process entries. The single test is one ordered run
 * on one view, so each step depends on the state the steps before it left.
 */
package kd.bd.macc.formplugin.bom;

import static kd.bd.macc.formplugin.bom.BOMBaseEditTest.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;

class CadRouterEditPluginTest {
    @Test
    void costRouterEdit() {
        data();
        ListView list = Host.openList("cad_router", new ListShowParameter());
        list.getPageCache().put("manuorg", String.valueOf(fac));
        FormView v = BOMBaseEditTest.open("cad_router", null, Host.showBill(list, null).getParentPageId(), new CadRouterEditPlugin());
        assertEquals(fac, v.getModel().getDataEntity().getLong("manuorg.id"));
        assertFalse(v.getState(FormView.ENABLE, "manuorg", -1));
        assertFalse(v.getState(FormView.VISIBLE, "wbs", -1));
        // Without a creating org the material F7 is refused, and the creating-org F7 offers only
        // org.
        assertNull(Host.f7(v, "material", -1));
        assertEquals("[id in [" + org + "]]", CadCostBomEditPluginTest.f7(v, "createorg", -1));
        Host.setValue(v, "createorg", org, -1);
        assertEquals("[createorg in [" + org + "] +1]", CadCostBomEditPluginTest.f7(v, "material", -1));
        assertEquals("[id in [" + org + ", " + fac + "]]", CadCostBomEditPluginTest.f7(v, "manuorg", -1));
        Host.setValue(v, "material", m1, -1);
        Host.setValue(v, "auxproperty", id("bd_auxproperty", "number", "red"), -1);
        assertTrue(Host.close(v).isCheckDataChange());
        Host.operate(v, "save");
        // The router's key column joins aux property and material, sorted by field name.
        assertEquals("auxproperty:" + v.getModel().getDataEntity().getLong("auxproperty.id") + "|material:" + m1,
                v.getModel().getValue("keycol"));

        IDataModel m = v.getModel();
        long ws = id("bd_workstation", "number", "W1");
        m.createNewEntryRow("processentry1");
        m.createNewEntryRow("processentry1");
        Host.setValue(v, "productionorg3", fac, 1);
        m.createNewEntryRow("processentry");
        m.createNewEntryRow("processentry");
        assertNull(m.getValue("productionorg3", 1));
        // row3 on processentry1 row 0 points at processentry row 1, so workstation1 set there
        // lands in workstation of row 1. Row 1's -1 links to nothing, so its value is not copied.
        Host.setValue(v, "row3", 1, 0);
        Host.setValue(v, "row3", -1, 1);
        Host.setValue(v, "workstation1", ws, 0);
        Host.setValue(v, "workstation1", ws, 1);
        assertEquals(ws, ((DynamicObject) m.getValue("workstation", 1)).getPkValue());
        assertNull(m.getValue("workstation", 0));
        TableValueSetter vs = new TableValueSetter();
        // The plugin sits at index 0 because it is the only one attached.
        CadRouterEditPlugin plugin = (CadRouterEditPlugin) v.getProxy().getPlugins().get(0);
        // From the assertions, (0, 1) copies processentry row 1's workstation into setter row 0,
        // and (1, 0) copies row 0's empty workstation into setter row 1.
        plugin.setFMMProcessValue3(vs, 0, 1);
        plugin.setFMMProcessValue3(vs, 1, 0);
        assertEquals(ws, vs.get("workstation1", 0));
        assertNull(vs.get("workstation1", 1));

        // Adding a processentry1 row while entryentity row 0 is selected clears that row's
        // productionorg.
        Host.setValue(v, "productionorg", fac, 0);
        ((EntryGrid) v.getControl("entryentity")).selectRows(0);
        m.createNewEntryRow("processentry1");
        assertNull(m.getValue("productionorg", 0));
        assertTrue(Host.close(v).isCheckDataChange());
        // Submit leaves nothing unsaved, so closing no longer asks.
        Host.operate(v, "submit");
        assertFalse(Host.close(v).isCheckDataChange());
    }
}
