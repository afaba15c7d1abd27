/* Stand-in for the platform: the database, one in-memory table per entity. Records are stored as
 * copies (base data fields as ids); loads return copies. The service helpers read and write here. */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class InMemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    /** Empties every table (a run or test starts from nothing). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The tables as they stand (stored records are replaced on save, never changed in place). */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
        TABLES.forEach((name, rows) -> tables.put(name, new LinkedHashMap<>(rows)));
        return tables;
    }

    /** Puts the tables back as a snapshot holds them. */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> tables) {
        TABLES.clear();
        TABLES.putAll(tables);
    }

    /** The table of the entity (a form on another entity uses that entity's table). */
    private static Map<Object, DynamicObject> table(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return TABLES.computeIfAbsent(type == null ? entity : type.getName(), k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk != null && pk.toString().matches("-?\\d+") ? Long.valueOf(pk.toString()) : pk;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : stored.copy(null);
    }

    /** Stores the record; a new record and its new entry rows get ids first. */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), obj.copy(null));
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() instanceof Number && obj.getLong("id") == 0) {
            obj.set("id", ID.genLongId());
        }
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(prop.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    /** Copies of the stored records that pass all filters, ordered by orderBy ("a desc, b"). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] match : matches(entity, filters, orderBy, List.of())) {
            result.add(((DynamicObject) match[0]).copy(null));
        }
        return result;
    }

    /** Flat rows of the select list "a, b.c alias, entry.x": one per entry row when an entry's
     * field is selected; a base data field selected alone gives its id. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> cols = new ArrayList<>();
        RowType rowType = new RowType(entity);
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                String alias = words[words.length - 1];
                cols.add(new String[]{words[0], alias});
                // a plain column, also in place of the automatic id (an entity's id may be a text)
                if (rowType.getProperty(alias) == null || "id".equalsIgnoreCase(alias)) {
                    FieldProp prop = new FieldProp();
                    prop.setName(alias);
                    rowType.addProperty(prop);
                }
            }
        }
        List<String> entries = new ArrayList<>();
        MainEntityType type = type(entity);
        for (String[] col : cols) {
            EntityType level = type;
            for (String seg : col[0].split("\\.")) {
                IDataEntityProperty prop = level == null ? null : level.getProperty(seg);
                if (!(prop instanceof EntryProp)) {
                    break;
                }
                if (!entries.contains(seg.toLowerCase())) {
                    entries.add(seg.toLowerCase());
                }
                level = ((EntryProp) prop).getItemType();
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] match : matches(entity, filters, orderBy, entries)) {
            DynamicObject row = rows.addNew();
            for (String[] col : cols) {
                List<Object> found = values((DynamicObject) match[0], col[0], asRows(match[1]));
                row.set(col[1], found.isEmpty() ? null : found.get(0));
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> asRows(Object rows) {
        return (Map<String, DynamicObject>) rows;
    }

    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return type;
    }

    /** Pairs of (stored record, entry rows it stands for) passing the filters, in order. */
    private static List<Object[]> matches(String entity, QFilter[] filters, String orderBy, List<String> entries) {
        type(entity);
        List<Object[]> result = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            for (Map<String, DynamicObject> rows : expand(obj, entries, 0, new HashMap<>())) {
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (filter == null || filter.test(obj, rows));
                }
                if (pass) {
                    result.add(new Object[]{obj, rows});
                }
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<Object[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Object[]> next = (a, b) -> compareValues(a, b, words[0]);
                next = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result;
    }

    private static int compareValues(Object[] a, Object[] b, String path) {
        List<Object> x = values((DynamicObject) a[0], path, asRows(a[1]));
        List<Object> y = values((DynamicObject) b[0], path, asRows(b[1]));
        return QFilter.compare(x.isEmpty() ? null : x.get(0), y.isEmpty() ? null : y.get(0));
    }

    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> entries, int level, Map<String, DynamicObject> rows) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (level == entries.size()) {
            result.add(rows);
            return result;
        }
        String entry = entries.get(level);
        if (!obj.containsProperty(entry)) {
            return expand(obj, entries, level + 1, rows);
        }
        for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
            Map<String, DynamicObject> next = new HashMap<>(rows);
            next.put(entry, row);
            result.addAll(expand(row, entries, level + 1, next));
        }
        return result;
    }

    /** The values a dotted path reaches from obj: through base data, and through every row of an
     * entry (or only the row given for that entry in rows). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, rows, out);
        return out;
    }

    private static void collect(DynamicObject obj, String path, Map<String, DynamicObject> rows, List<Object> out) {
        int dot = path.indexOf('.');
        if (obj == null) {
            out.add(null);
            return;
        }
        if (dot < 0 || obj.containsProperty(path)) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    out.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue());
                }
            } else {
                // a base data field compares by its stored id, loaded or not
                out.add(obj.getDataEntityType().getProperties().get(path) instanceof BasedataProp ? obj.get(path + "_id") : v);
            }
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        IDataEntityProperty prop = obj.getDataEntityType().getProperties().get(head);
        if (prop instanceof BasedataProp && "id".equalsIgnoreCase(rest)) {
            out.add(obj.get(head + "_id"));
            return;
        }
        Object v = obj.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject only = rows == null ? null : rows.get(head.toLowerCase());
            for (DynamicObject row : only != null ? List.of(only) : (DynamicObjectCollection) v) {
                collect(row, rest, rows, out);
            }
        } else {
            collect((DynamicObject) v, rest, rows, out);
        }
    }

    private static class RowType extends EntityType {
        RowType(String name) {
            super(name);
        }
    }
}
