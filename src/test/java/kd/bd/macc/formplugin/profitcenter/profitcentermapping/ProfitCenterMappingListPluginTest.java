/*
 * Tests the profit center mapping list plugin against the org fixture of the edit plugin test,
 * whose g, c, b1, orgs and listed arrive by static import. Each scenario opens a fresh list and
 * reads the first common filter column as the org filter. It checks that column's combo items,
 * default value and F7 filters against the user's grants and login org. It then checks whether the
 * "new" item is accepted for the org currently filtered.
 */
package kd.bd.macc.formplugin.profitcenter.profitcentermapping;

import static kd.bd.macc.formplugin.profitcenter.profitcentermapping.ProfitCenterMappingEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class ProfitCenterMappingListPluginTest {
    private static ListView open() {
        return Host.openList("bd_profitcentermapping", new ListShowParameter(), new ProfitCenterMappingListPlugin());
    }

    private static CommonFilterColumn orgColumn(ListView list) {
        // Relies on the org filter being the first common filter column; the test asserts its
        // field name before relying on it further.
        return (CommonFilterColumn) list.getCommonFilterColumns().get(0);
    }

    @Test
    void groupOrgFilterAndNew() {
        TestData.reset();
        orgs();
        long g2 = TestData.org("G2", 0, "15");
        TestData.save("bos_org", "id", g2, "number", "G2", "name", "G2", "orgpattern", 7L, "status", "C", "enable", "1");
        // C is granted too, yet only two combo items are expected, so the granted C is not among
        // the orgs the filter offers.
        for (long org : new long[] {g, g2, c}) {
            PermissionServiceHelper.grant(TestData.USER, org, "", "");
        }
        // login org B1: its nearest permitted group superior G is the default
        RequestContext.get().setOrgId(b1);
        ListView list = open();
        assertEquals("org.id", orgColumn(list).getFieldName());
        assertEquals(2, orgColumn(list).getComboItems().size());
        assertEquals(List.of(String.valueOf(g)), orgColumn(list).getDefaultValues());
        assertEquals(List.of("G", "G2"), listed("bos_org", Host.filterF7(list, "org.id").getQfilters()));
        assertTrue(Host.itemClick(list, "tblnew", "new"));
        assertEquals(1, list.getShownForms().size());
        // Narrowing the list to C makes "new" refused with a tip instead of a shown form.
        Host.filterSearch(list, "org.id", String.valueOf(c));
        assertFalse(Host.itemClick(list, "tblnew", "new"));
        assertEquals("[tip: 当前业务单元不是集团类型。]", list.getMessages().toString());
        RequestContext.get().setOrgId(g2);
        assertEquals(List.of(String.valueOf(g2)), orgColumn(open()).getDefaultValues());
        // a user without orgs gets no org, and "new" is refused
        RequestContext.get().setCurrUserId(2L);
        list = open();
        assertTrue(orgColumn(list).getComboItems().isEmpty());
        assertFalse(Host.itemClick(list, "tblnew", "new"));
    }
}
