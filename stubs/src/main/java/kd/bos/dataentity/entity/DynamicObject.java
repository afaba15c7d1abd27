/* Stand-in for the platform: a record (or entry row) typed by its entity type. Names are
 * case-insensitive; dotted paths read through base data; a base data field holds an id and reads
 * back the record loaded from the store; "<field>_id" reads or sets that id. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.InMemoryStore;

public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(IDataEntityType type) {
        this.type = type;
        for (IDataEntityProperty prop : type.getProperties()) {
            FieldProp field = (FieldProp) prop;
            values.put(prop.getName().toLowerCase(), field.getMetaDefault() != null ? field.convert(field.getMetaDefault()) : field.getDefaultValue(this));
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /** Writes between beginInit and endInit are not edits; this record tracks no edits anyway. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    private FieldProp prop(String name) {
        FieldProp prop = (FieldProp) type.getProperties().get(name);
        if (prop == null) {
            throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
        }
        return prop;
    }

    private BasedataProp idOf(String name) {
        if (name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty prop = type.getProperties().get(name.substring(0, name.length() - 3));
            if (prop instanceof BasedataProp) {
                return (BasedataProp) prop;
            }
        }
        return null;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !containsProperty(name)) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (!(head instanceof DynamicObject)) {
                throw new IllegalArgumentException("Property " + name + " does not lead through base data");
            }
            return ((DynamicObject) head).get(name.substring(dot + 1));
        }
        BasedataProp idProp = idOf(name);
        if (idProp != null) {
            return refIds.get(idProp.getName().toLowerCase());
        }
        FieldProp prop = prop(name);
        String key = prop.getName().toLowerCase();
        Object value = values.get(key);
        if (prop instanceof BasedataProp && value == null && refIds.get(key) != null) {
            value = InMemoryStore.find(((BasedataProp) prop).getBaseEntityId(), refIds.get(key));
            values.put(key, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        BasedataProp idProp = idOf(name);
        FieldProp prop = idProp != null ? idProp : prop(name);
        String key = prop.getName().toLowerCase();
        if (prop instanceof BasedataProp) {
            Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            if (id instanceof String && ((String) id).matches("-?\\d+")) {
                id = Long.valueOf((String) id);
            }
            boolean empty = id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
            refIds.put(key, empty ? null : id);
            values.put(key, empty || !(value instanceof DynamicObject) ? null : value);
        } else if (prop instanceof MulBasedataProp) {
            values.put(key, ((MulBasedataProp) prop).toRows(this, value));
        } else if (prop instanceof EntryProp) {
            values.put(key, value);
        } else {
            values.put(key, prop.convert(value));
        }
    }

    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The stored form: a deep copy where base data fields keep only their ids. */
    public DynamicObject copy(DynamicObject newParent) {
        DynamicObject copy = new DynamicObject(type);
        copy.parent = newParent;
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prop.getName().toLowerCase();
            Object v = values.get(key);
            if (prop instanceof BasedataProp) {
                copy.refIds.put(key, refIds.get(key));
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.copy(copy));
                }
                copy.values.put(key, rows);
            } else {
                copy.values.put(key, v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new HashMap<>(values);
        refIds.forEach((k, v) -> shown.put(k, v));
        return type.getName() + shown;
    }
}
