/* Stand-in for the platform: writes records to the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.InMemoryStore;

public class SaveServiceHelper {
    /** Stores each record; new records and rows get ids. */
    public static DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            InMemoryStore.save(obj);
        }
        return objs;
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = save((DynamicObject) objs[i])[0].getPkValue();
        }
        return pks;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
