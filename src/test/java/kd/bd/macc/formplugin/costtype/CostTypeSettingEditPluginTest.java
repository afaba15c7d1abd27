/*
 * Drives the cost type setting dialog through the Host harness and checks how it loads preset
 * values, which cost types each F7 offers and which inputs OK refuses. dlg builds the dialog from
 * key/value custom parameters, f7 opens one field's F7, and shown turns any QFilter list into the
 * ordered numbers of matching cad_costtype rows, which the filter test in this package reuses.
 * Fixtures such as data(), ct and link come from the statically imported CostTypeEditPluginTest.
 */
package kd.bd.macc.formplugin.costtype;

import static kd.bd.macc.formplugin.costtype.CostTypeEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class CostTypeSettingEditPluginTest {

    /**
     * kv alternates keys and values, so ("type", "1", "id", s1) gives {type=1, id=s1}; an odd
     * length makes kv[i + 1] run past the array. With no pairs the custom params are null rather
     * than an empty map.
     */
    static FormView dlg(String app, Object... kv) {
        FormShowParameter sp = new FormShowParameter();
        sp.setAppId(app);
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        sp.setCustomParams(kv.length == 0 ? null : params);
        // The aca app opens the separate cad_costtypesettingforaca form; any other app opens the
        // plain setting form.
        return Host.openForm("aca".equals(app) ? "cad_costtypesettingforaca" : "cad_costtypesetting", sp, new CostTypeSettingEditPlugin());
    }

    /** The numbers of the stored cost types an F7 or list with these filters shows. */
    static List<String> shown(List<QFilter> filters) {
        return QueryServiceHelper.query("cad_costtype", "number", filters.toArray(new QFilter[0]), "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Row index -1 addresses a header field; the result lists the stored cost types the dialog's
     * F7 filters let through.
     */
    static List<String> f7(FormView d, String field) {
        ListShowParameter list = Host.f7(d, field, -1);
        return shown(list.getListFilterParameter().getQFilters());
    }

    @Test
    void dialogOpen() {
        data();
        TestData.save("cad_calceffectiveresult", "costtype", a);
        TestData.save("sca_plancostcalclog", "plancosttype", p);
        // A calc result row for a and a plan cost log for p are saved first; simulationcost then
        // shows s2, the id param, not the s1 passed for it, and all three single-value fields are
        // locked.
        FormView d = dlg("sca", "type", "1", "id", s2, "accountcost", a, "plancost", p, "simulationcost", s1,
                "mulsimulationcost", Arrays.asList(s1, s2));
        assertEquals(Arrays.asList(a, p, s2), Arrays.asList(d.getModel().getDataEntity().getLong("accountcost.id"),
                d.getModel().getDataEntity().getLong("plancost.id"), d.getModel().getDataEntity().getLong("simulationcost.id")));
        assertEquals(2, d.getModel().getDataEntity().getDynamicObjectCollection("mulsimulationcost").size());
        for (String f : new String[] {"accountcost", "plancost", "simulationcost"}) {
            assertFalse(d.getState(FormView.ENABLE, f, -1), f);
        }
        data();
        d = dlg("sca", "type", "2", "id", p, "accountcost", a);
        // With only an accounting cost preset and none of those rows saved, that field stays
        // editable while plancost is locked.
        assertTrue(d.getState(FormView.ENABLE, "accountcost", -1), "unused accounting cost");
        assertFalse(d.getState(FormView.ENABLE, "plancost", -1));
    }

    @Test
    void dialogF7() {
        data();
        long o2 = TestData.org("O2", org, "10");
        long o3 = TestData.org("O3", 0, "10");
        CostTypeEditPluginTest.ct("A9", "0");
        TestData.save("cad_costtype", "number", "AU", "type", "0", "currency", usd, "createorg", org);
        TestData.save("cad_costtype", "number", "AO", "type", "0", "currency", cny, "createorg", o3);
        FormView d = dlg("sca", "type", "2", "id", p, "currey", cny, "useorg", o2);
        // accountcost offers A and A9 but neither AU, saved with usd, nor AO, created by o3; with
        // useorg o3 it offers AO alone, and a dialog with no params offers nothing.
        assertEquals(Arrays.asList("A", "A9"), f7(d, "accountcost"));
        assertEquals(Arrays.asList("P"), f7(d, "plancost"));
        assertEquals(Arrays.asList("S1", "S2"), f7(d, "simulationcost"));
        assertEquals(Arrays.asList("S1", "S2"), f7(d, "mulsimulationcost"));
        assertEquals(Arrays.asList("AO"), f7(dlg("sca", "type", "2", "id", p, "currey", cny, "useorg", o3), "accountcost"));
        assertEquals(Arrays.asList(), f7(dlg("sca"), "accountcost"), "no params");
    }

    @Test
    void okChecks() {
        data();
        long a3 = ct("A3", "0");
        link(a, p, "2", false, s1, "1", false);
        FormView d = dlg("sca", "type", "0", "id", a3, "currey", cny);
        Host.setValue(d, "plancost", p, -1);
        // Each click appends one message, so get(0), get(1) and get(2) read them in click order: P
        // already bound to A, default S2 missing from the simulation list, and S1 already under
        // accounting cost A.
        Host.click(d, "btnok");
        assertEquals("tip: P已被“A/A”成本类型绑定，请选择其他成本类型。", d.getMessages().get(0).toString());
        assertFalse(d.isClosed());
        Host.setValue(d, "plancost", null, -1);
        Host.setValue(d, "simulationcost", s2, -1);
        Host.click(d, "btnok");
        assertEquals("tip: 默认模拟成本“编码：S2；名称：S2”需包含在模拟成本中。", d.getMessages().get(1).toString());
        Host.setValue(d, "mulsimulationcost", new Object[] {s1, s2}, -1);
        Host.click(d, "btnok");
        assertEquals("tip: 模拟成本类型“编码：S1、名称：S1”在核算成本类型“编码：A、名称：A”下存在，请先在对应核算成本类型下删除该模拟成本类型。",
                d.getMessages().get(2).toString());
        assertFalse(d.isClosed());
        // The aca dialog accepts a simulation list with no default, closes, and returns an empty
        // list under mulsimulationCost.
        FormView aca = dlg("aca", "type", "2", "id", ct("P3", "2"), "currey", cny);
        Host.setValue(aca, "mulsimulationcost", new Object[] {s1}, -1);
        Host.click(aca, "btnok");
        assertTrue(aca.isClosed());
        assertEquals(Arrays.asList(), ((Map<?, ?>) aca.getReturnData()).get("mulsimulationCost"), "aca: no default, no simulation costs");
    }
}
