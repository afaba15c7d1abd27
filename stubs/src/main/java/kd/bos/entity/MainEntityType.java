/* Stand-in for the platform: the type of a bill, form or base data. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name) {
        super(name);
    }

    /** The form's main org field (its metadata's "mainOrg"), or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** Head and entry fields (not the ids, not the entries themselves) by name, in file order. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    private static void collect(EntityType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collect(((EntryProp) prop).getItemType(), fields);
            } else if (!"id".equals(prop.getName()) && !"seq".equals(prop.getName())) {
                fields.put(prop.getName(), prop);
            }
        }
    }

    /** The field (or entry) of that name in the head or any entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty prop = getProperty(name);
        return prop != null ? prop : find(this, name);
    }

    private static IDataEntityProperty find(EntityType type, String name) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntryType item = ((EntryProp) prop).getItemType();
                IDataEntityProperty found = item.getProperty(name) != null && !"id".equalsIgnoreCase(name)
                        ? item.getProperty(name) : find(item, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
