/* Stand-in for the platform: direct queries on the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return InMemoryStore.query(entity, selectFields, filters, orderBy);
    }
}
