/*
 * Checks which cost types the cost type list and the setting dialog's plan-cost F7 offer when
 * opened under the sca or the aca app, using fixtures and helpers from the two statically imported
 * sibling tests.
 */
package kd.bd.macc.formplugin.costtype;

import static kd.bd.macc.formplugin.costtype.CostTypeEditPluginTest.*;
import static kd.bd.macc.formplugin.costtype.CostTypeSettingEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bd.macc.common.constant.CommonConstant;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;

class CostTypeFilterControllerTest {

    /**
     * Opens the cad_costtype list under the given app id, applies its filters through
     * Host.setFilter and returns the matching numbers in number order.
     */
    static java.util.List<String> list(String app) {
        ListShowParameter sp = new ListShowParameter();
        sp.setAppId(app);
        return shown(Host.setFilter(Host.openList("cad_costtype", sp)));
    }

    @Test
    void costTypeFilter() {
        data();
        TestData.save("cad_costtype", "id", CommonConstant.ACA_COST_TYPE_ID, "number", "ACA", "type", "2", "currency", cny, "createorg", org);
        long p2 = ct("P2", "2");
        long p3 = ct("P3", "2");
        link(p2, a, "0", false, s1, "1", false);
        link(p3, s2, "1", true);
        // Only the app differs: sca hides ACA but keeps P2, while aca shows ACA and drops P2; the
        // two list calls split the same way.
        assertEquals(Arrays.asList("P", "P2", "P3"), f7(dlg("sca", "type", "1", "id", s1, "currey", cny), "plancost"));
        assertEquals(Arrays.asList("ACA", "P", "P3"), f7(dlg("aca", "type", "1", "id", s1, "currey", cny), "plancost"));
        assertEquals(Arrays.asList("A", "P", "P2", "P3", "S1", "S2"), list("sca"));
        assertEquals(Arrays.asList("ACA", "P", "P3", "S1", "S2"), list("aca"));
    }
}
