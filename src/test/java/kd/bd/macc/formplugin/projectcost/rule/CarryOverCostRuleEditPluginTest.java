/*
 * Tests the carry-over cost rule bill plugin. open starts an ADDNEW bill with the org and cost
 * account as custom params, and pk reads a base data field's id at a row, with -1 meaning the
 * header. The first test walks the header first: the default cost account, the project and task
 * lookups, and how those two fields follow each other. It then covers the entry rows' carry type
 * and the carry mode. The second test checks that lookups are refused with a tip when no org is
 * given.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import static kd.bd.macc.formplugin.projectcost.rule.RuleOrgs.*;
import static kd.bos.mvc.FormView.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;

class CarryOverCostRuleEditPluginTest {
    static FormView open(Object org, Object costAccount) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setStatus(OperationStatus.ADDNEW);
        bsp.setCustomParam("org", org);
        bsp.setCustomParam("costaccount", costAccount);
        return Host.openForm("bd_carryovercostrule", bsp, new CarryOverCostRuleEditPlugin());
    }

    /**
     * Gives null for an empty field, so cleared values can be checked with assertNull.
     */
    static Object pk(IDataModel m, String field, int row) {
        DynamicObject o = (DynamicObject) m.getValue(field, row);
        return o == null ? null : o.getPkValue();
    }

    @Test
    void ruleOfOrgProjectsTasksAndRows() {
        TestData.reset();
        build();
        id("cal_bd_costaccount", "number", "01", "calorg", a1, "ismainaccount", false, "status", "C", "enable", true);
        // Only "02" is a main account of A1; the bill expects it as the default when no cost
        // account is passed.
        long main = id("cal_bd_costaccount", "number", "02", "calorg", a1, "ismainaccount", true, "status", "C", "enable", true);
        long p1 = id("bd_project", "number", "P1", "createorg", g);
        long p2 = id("bd_project", "number", "P2", "createorg", a1);
        // P3 and its task W3 carry a project status value that the assertions expect to be
        // filtered out; P4 belongs to A2, a sibling of A1.
        long p3 = id("bd_project", "number", "P3", "createorg", a1, "prostatus", 696208189016036352L);
        id("bd_project", "number", "P4", "createorg", a2);
        long w1 = id("bd_wbs", "number", "W1", "project", p1, "createorg", g);
        long av = id("bd_accountview", "number", "AV", "createorg", g);
        id("bd_wbs", "number", "W3", "project", p3, "createorg", a1, "prostatus", 696208189016036352L);

        FormView v = open(String.valueOf(a1), null);
        IDataModel m = v.getModel();
        assertEquals(main, pk(m, "costaccount", -1));
        assertFalse(v.getState(MUST_INPUT, "wbs", -1));
        // P1 is created by G above A1 and P2 by A1 itself; P3's status and P4's org keep those two
        // out.
        assertEquals(Set.of(p1, p2), offered(Host.f7(v, "project", -1)));
        // no project yet: tasks of forbidden-status projects are not offered
        assertEquals(Set.of(w1), offered(Host.f7(v, "wbs", -1)));

        Host.setValue(v, "project", p1, -1);
        assertTrue(v.getState(MUST_INPUT, "wbs", -1));
        assertEquals(Set.of(w1), offered(Host.f7(v, "wbs", -1)));
        Host.setValue(v, "wbs", w1, -1);
        // Changing the project to P2 clears the task W1, which belongs to P1, and drops the
        // must-input state of the task.
        Host.setValue(v, "project", p2, -1);
        assertNull(pk(m, "wbs", -1));
        assertFalse(v.getState(MUST_INPUT, "wbs", -1));
        // Picking a task sets the project back to that task's project, here P1.
        Host.setValue(v, "wbs", w1, -1);
        assertEquals(p1, pk(m, "project", -1));
        assertEquals(w1, pk(m, "wbs", -1));

        Host.operate(v, "newentry");
        Host.operate(v, "newentry");
        Host.setValue(v, "accountview", av, 0);
        Host.setValue(v, "carryrate", new BigDecimal("0.5"), 0);
        // Setting the carry type to WBS clears the account view set just before, and enables the
        // target task while disabling the account view.
        Host.setValue(v, "carrytype", "WBS", 0);
        assertNull(pk(m, "accountview", 0));
        assertTrue(v.getState(ENABLE, "targetwbs", 0));
        assertFalse(v.getState(ENABLE, "accountview", 0));
        // Row 1 picks a target task, which fills the target project with that task's project.
        Host.setValue(v, "targetwbs", w1, 1);
        assertEquals(p1, pk(m, "targetproject", 1));
        Host.setValue(v, "carrytype", "ACCOUNTVIEW", 1);
        assertNull(pk(m, "targetproject", 1));
        assertNull(pk(m, "targetwbs", 1));
        assertTrue(v.getState(ENABLE, "accountview", 1));

        Host.setValue(v, "carrymode", "WEIGHT", -1);
        // compareTo ignores scale, so 0 and 0.00 both pass; the 0.5 rate of row 0 is reset to zero
        // by the WEIGHT mode.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) m.getValue("carryrate", 0)));
        assertTrue(v.getState(VISIBLE, "carryvalue", -1));
        assertFalse(v.getState(VISIBLE, "carryrate", -1));
    }

    @Test
    void f7WithoutOrgTipsAndCancels() {
        TestData.reset();
        build();
        FormView v = open(null, null);
        assertNull(v.getModel().getValue("costaccount"));
        assertNull(Host.f7(v, "asset", -1));
        assertNull(Host.f7(v, "targetproject", -1));
        assertEquals("请选择核算组织。", v.getMessages().get(0).text);
        // Two F7 calls were refused and two messages are expected.
        assertEquals(2, v.getMessages().size());
    }
}
