/* Stand-in for the platform: deletes records from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Deletes the records passing the filters and tells how many there were. */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : InMemoryStore.load(entity, filters, null)) {
            count += InMemoryStore.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
