/* Stand-in for the platform: base of the typed field properties read from metadata/<entity>.json. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty {
    private String name;
    private LocaleString displayName = new LocaleString();
    private String alias;
    private IDataEntityType parent;
    private Object metaDefault;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The default the metadata gives ("default"), or null. */
    public Object getMetaDefault() {
        return metaDefault;
    }

    public void setMetaDefault(Object metaDefault) {
        this.metaDefault = metaDefault;
    }

    /** The value a new record holds when the metadata gives no default; owner is the record the
     * value goes into. */
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    /** Converts a value set from outside to the stored form. */
    public Object convert(Object value) {
        return value;
    }
}
