package kd.bd.macc;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.Host;
import kd.bos.orm.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Records the tests store for themselves: an empty store, user 1 logged in, and short helpers to
 * store records and org trees.
 */
public final class TestData {
    public static final long USER = 1L;

    private TestData() {
    }

    /** Empty store, no open views, no recorded service calls, user 1 with no org. */
    public static void reset() {
        InMemoryStore.clear();
        Host.reset();
        DispatchServiceHelper.getCalls().clear();
        RequestContext.get().setCurrUserId(USER);
        RequestContext.get().setOrgId(0L);
    }

    /** Stores a record of the entity with the given field/value pairs and returns it (with its id). */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(obj);
        return obj;
    }

    /** Stores an org and its place under parent (0 for a root) in each of the views. */
    public static long org(String number, long parent, String... views) {
        long id = (Long) save("bos_org", "number", number, "name", number, "status", "C", "enable", "1").getPkValue();
        for (String view : views) {
            if (!kd.bos.servicehelper.QueryServiceHelper.exists("bos_org_viewschema", view)) {
                save("bos_org_viewschema", "id", Long.valueOf(view), "number", view);
            }
            save("bos_org_structure", "org", id, "parent", parent, "view", view, "isleaf", true, "status", "C", "enable", true);
            if (parent != 0) {
                DynamicObject[] rows = BusinessDataServiceHelper.load("bos_org_structure", "isleaf",
                        new kd.bos.orm.query.QFilter("org", "=", parent).and("view", "=", view).toArray());
                for (DynamicObject row : rows) {
                    row.set("isleaf", false);
                    SaveServiceHelper.save(row);
                }
            }
        }
        return id;
    }
}
