/*
 * Builds the shared fixture for the profit center tests: orgs() stores the three orgs and sets
 * each to org pattern 1, after which pc and group save profit centers and groups under them, grant
 * gives the test user one permission item on one org, and list opens the profit center list with
 * its plugin. group always uses G as create org, so orgs() must run before it, and every helper
 * expects TestData.reset() to have run first.
 */
package kd.bd.macc.formplugin.profitcenter;

import kd.bd.macc.TestData;
import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Orgs (stored after TestData.reset()) of the profit center tests: G over A and B (B without the accounting duty), all of the profit center pattern. */
public final class PcData {
    /**
     * Primary keys of the three orgs; zero until orgs() runs, and replaced by each later call.
     */
    public static long g, a, b;

    private PcData() {
    }

    public static void orgs() {
        // G is given parent 0 and so sits at the top; A and B pass g as their parent, which is why
        // G is stored first.
        g = TestData.org("G", 0, "15", "10");
        a = TestData.org("A", g, "15", "10");
        b = TestData.org("B", g, "15");
        for (long org : new long[]{g, a, b}) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(org, "bos_org");
            // TestData.org hands back only the key, so each org is reloaded, changed and saved
            // again for the pattern to be stored.
            o.set("orgpattern", 1L);
            SaveServiceHelper.save(o);
        }
    }

    public static void grant(String entity, long org, PermitItemEnum item) {
        PermissionServiceHelper.grant(TestData.USER, org, entity, item.getKey());
    }

    /**
     * Saves an enabled profit center whose name equals its number; group may be null for no group.
     */
    public static long pc(String number, long org, Object group, String status) {
        return (Long) TestData.save("bd_profitcenter", "number", number, "name", number, "createorg", org,
                "profitcentergroup", group, "status", status, "enable", "1").getPkValue();
    }

    public static long group(String number, Object parent, String type, String status) {
        return (Long) TestData.save("bd_profitcentergroup", "number", number, "name", number, "parent", parent,
                "type", type, "status", status, "enable", "1", "createorg", g).getPkValue();
    }

    /** The profit center list, past its refused licence: filter container and tree built. */
    public static ListView list() {
        ListView list = Host.openList("bd_profitcenter", new ListShowParameter(), new ProfitCenterList());
        Host.filterContainerInit(list);
        Host.createTree(list);
        return list;
    }
}
