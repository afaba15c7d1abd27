/*
 * Tests the project calc rule list plugin's project kind filter. With A1 granted, the combo lists
 * kinds created by G and A1 but not A2, and the first is the default. A later search becomes the
 * default once the filter container is set up again. showBill passes the chosen kind, and the bill
 * opened from it shows that kind with org A1.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import static kd.bd.macc.formplugin.projectcost.rule.RuleOrgs.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ProjectCalcRuleListPluginTest {
    private static ListView open() {
        return Host.openList("bd_projectcalcrule", new ListShowParameter(), new ProjectCalcRuleListPlugin());
    }

    private static CommonFilterColumn kinds(ListView list) {
        return (CommonFilterColumn) list.getCommonFilterColumns().stream()
                .filter(c -> c.getFieldName().equals("projectkind.id")).findFirst().get();
    }

    @Test
    void kindFilterSearchAndBill() {
        TestData.reset();
        build();
        PermissionServiceHelper.grant(TestData.USER, a1, "", "");
        String k1 = String.valueOf(id("bd_projectkind", "number", "K1", "name", "K1", "createorg", g));
        String k2 = String.valueOf(id("bd_projectkind", "number", "K2", "name", "K2", "createorg", a1));
        id("bd_projectkind", "number", "K3", "name", "K3", "createorg", a2);
        ListView list = open();
        assertEquals(List.of(k1, k2), kinds(list).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(List.of(k1), kinds(list).getDefaultValues());

        Host.filterSearch(list, "projectkind.id", k2);
        // Running filter container init again checks that the searched kind, not the first one, is
        // now the default.
        Host.filterContainerInit(list);
        assertEquals(List.of(k2), kinds(list).getDefaultValues());
        BillShowParameter bsp = Host.showBill(list, null);
        FormView bill = Host.openForm(bsp.getFormId(), bsp, new ProjectCalcRuleEditPlugin());
        assertEquals(Long.valueOf(k2), CarryOverCostRuleEditPluginTest.pk(bill.getModel(), "projectkind", -1));
        assertEquals(a1, CarryOverCostRuleEditPluginTest.pk(bill.getModel(), "org", -1));
    }

    @Test
    void userWithoutPermittedOrgsGetsNoKind() {
        TestData.reset();
        build();
        id("bd_projectkind", "number", "K1", "name", "K1", "createorg", g);
        ListView list = open();
        assertTrue(kinds(list).getComboItems().isEmpty());
        // Without grants the bill parameter is still produced but carries no project kind.
        assertNull(Host.showBill(list, null).getCustomParam("projectkind"));
    }
}
