/* Stand-in for the platform: a multi-select base data field; its value is a collection of rows
 * whose "fbasedataid" holds one selected record. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends FieldProp {
    private String baseEntityId;
    private EntryType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.itemType = new EntryType(getName());
        BasedataProp prop = new BasedataProp();
        prop.setName("fbasedataid");
        prop.setBaseEntityId(baseEntityId);
        itemType.addProperty(prop);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Ids (array or collection) or records become the rows of a new collection. */
    public DynamicObjectCollection toRows(DynamicObject owner, Object value) {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
        Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.emptyList();
        for (Object item : items) {
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }
}
