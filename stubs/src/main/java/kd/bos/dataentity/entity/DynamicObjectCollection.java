/* Stand-in for the platform: the rows of an entry (or of a query result). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient IDataEntityType itemType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(IDataEntityType itemType, DynamicObject parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    /** Appends a new row with the row type's defaults and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(parent);
        add(row);
        if (row.containsProperty("seq")) {
            row.set("seq", size());
        }
        return row;
    }

    /** Rows added between beginInit and endInit are not edits; no edits are tracked here. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public IDataEntityType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }
}
