/*
 * Builds the org tree shared by the rule tests and gives them small store helpers. The ids live in
 * static fields, so each test calls build after TestData.reset and before it uses g, a, a1, a2, b
 * or b1. id saves a record and returns its id as a Long. offered runs a lookup's filters against
 * the store to get the ids that lookup would list.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.macc.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Org tree of the rule runs in view 15: G > A > (A1, A2), G > B > B1; accounting: G, A, A1, B. */
final class RuleOrgs {
    static long g, a, a1, a2, b, b1;

    static void build() {
        g = org("G", 0, true);
        a = org("A", g, true);
        a1 = org("A1", a, true);
        a2 = org("A2", a, false);
        b = org("B", g, true);
        b1 = org("B1", b, false);
    }

    private static long org(String number, long parent, boolean accounting) {
        // Created through TestData first, then loaded and saved again to set the accounting flag.
        long id = TestData.org(number, parent, "15");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
        org.set("fisaccounting", accounting);
        SaveServiceHelper.save(org);
        return id;
    }

    static long id(String entity, Object... fieldValues) {
        return (Long) TestData.save(entity, fieldValues).getPkValue();
    }

    /** Ids of the entity's records an F7 list with these filters offers. */
    static Set<Long> offered(String entity, List<QFilter> filters) {
        Set<Long> ids = new HashSet<>();
        // Collected into a set, so the order of the ids and any repeats don't matter to the
        // assertions.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    static Set<Long> offered(ListShowParameter f7) {
        return offered(f7.getBillFormId(), f7.getListFilterParameter().getQFilters());
    }
}
