/*
 * Tests the project calc rule bill plugin. open starts ADDNEW when no pk is given and EDIT of that
 * record otherwise, passing the project kind as a custom param. The first test checks the org
 * default and lookups, the kind lookup by org, and the two carry-over modes excluding each other.
 * It also checks what happens to the org of stored rules. The second test checks which orgs the
 * grants offer.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import static kd.bd.macc.formplugin.projectcost.rule.CarryOverCostRuleEditPluginTest.pk;
import static kd.bd.macc.formplugin.projectcost.rule.RuleOrgs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ProjectCalcRuleEditPluginTest {
    static FormView open(Object pk, Object projectKind) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        bsp.setPkId(pk);
        bsp.setCustomParam("projectkind", projectKind);
        return Host.openForm("bd_projectcalcrule", bsp, new ProjectCalcRuleEditPlugin());
    }

    private static void grant(long... orgs) {
        for (long org : orgs) {
            PermissionServiceHelper.grant(TestData.USER, org, "", "");
        }
    }

    @Test
    void kindOrgF7sAndExclusiveModes() {
        TestData.reset();
        build();
        // Of these grants only A1 and B are offered; A2 and B1 are built as non-accounting orgs in
        // RuleOrgs.
        grant(a1, a2, b, b1);
        long k1 = id("bd_projectkind", "number", "K1", "name", "K1", "createorg", g);
        id("bd_projectkind", "number", "K2", "name", "K2", "createorg", a2);
        FormView v = open(null, String.valueOf(k1));
        assertEquals(k1, pk(v.getModel(), "projectkind", -1));
        assertTrue(Set.of(a1, b).contains(pk(v.getModel(), "org", -1)));
        assertEquals(Set.of(a1, b), offered(Host.f7(v, "org", -1)));
        // With org A1, K1 created by G is offered and K2 of A2 is not.
        Host.setValue(v, "org", a1, -1);
        assertEquals(Set.of(k1), offered(Host.f7(v, "projectkind", -1)));

        // Setting one mode to AUTO turns the other to NOT, so whichever is set last keeps AUTO.
        Host.setValue(v, "feecarryovermode", "AUTO", -1);
        assertEquals("NOT", v.getModel().getValue("costcarryovermode"));
        Host.setValue(v, "costcarryovermode", "AUTO", -1);
        assertEquals("NOT", v.getModel().getValue("feecarryovermode"));
        assertEquals("AUTO", v.getModel().getValue("costcarryovermode"));

        long kept = id("bd_projectcalcrule", "org", a1, "projectkind", k1);
        // A2 is not offered, so a stored rule with org A2 opens with one of the offered orgs
        // instead, while a rule of B keeps B.
        long moved = id("bd_projectcalcrule", "org", a2);
        FormView keptView = open(kept, null);
        assertEquals(a1, pk(keptView.getModel(), "org", -1));
        // opened without a project kind param: the stored kind stays, the bill unchanged
        assertEquals(k1, pk(keptView.getModel(), "projectkind", -1));
        assertFalse(keptView.getModel().getDataChanged());
        assertTrue(Set.of(a1, b).contains(pk(open(moved, null).getModel(), "org", -1)));
        assertEquals(b, pk(open(id("bd_projectcalcrule", "org", b), null).getModel(), "org", -1));
    }

    @Test
    void orgRulesByGrants() {
        TestData.reset();
        build();
        FormView none = open(null, null);
        assertNull(none.getModel().getValue("org"));
        assertTrue(offered(Host.f7(none, "org", -1)).isEmpty());
        // Without an org the exchange rate table lookup is refused, and the first message is the
        // org tip.
        assertNull(Host.f7(none, "exratetable", -1));
        assertEquals("请选择项目核算组织。", none.getMessages().get(0).text);
        // no accounting leaf among the grants: only the non-leaf B without accounting children
        grant(a2, b, b1);
        assertEquals(Set.of(b), offered(Host.f7(open(null, null), "org", -1)));
        // all orgs: accounting leaves and accounting non-leaves without accounting children
        grant(0L);
        assertEquals(Set.of(a1, b), offered(Host.f7(open(null, null), "org", -1)));
    }
}
