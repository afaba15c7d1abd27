/* Stand-in for the platform: writes records to the in-memory store; a tree base data keeps its
 * longnumber (the parent's longnumber, the delimiter, its own number; its number alone at the top). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.InMemoryStore;

public class SaveServiceHelper {
    /** Stores each record; new records and rows get ids. */
    public static DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
                if (prop instanceof ParentBasedataProp && obj.containsProperty("longnumber")) {
                    DynamicObject parent = (DynamicObject) obj.get(prop.getName());
                    obj.set("longnumber", (parent == null ? "" : parent.getString("longnumber")
                            + ((ParentBasedataProp) prop).getLongNumberDLM()) + obj.getString("number"));
                }
            }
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
