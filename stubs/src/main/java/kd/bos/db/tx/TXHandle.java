/* Stand-in for the platform: a transaction scope; the in-memory store writes at once, and a scope
 * marked for rollback puts the store back as it stood when the scope began. */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.InMemoryStore;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> begin = InMemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            InMemoryStore.restore(begin);
        }
    }
}
