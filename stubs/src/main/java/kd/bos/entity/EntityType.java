/* Stand-in for the platform: base of the entity types read from metadata/<entity>.json. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;

public abstract class EntityType implements IDataEntityType {
    private final String name;
    private LocaleString displayName = new LocaleString();
    private String alias;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    protected EntityType(String name) {
        this.name = name;
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias("fid");
        addProperty(id);
    }

    /** Adds the property; one of the same name (the automatic id) is replaced in its place. */
    public void addProperty(FieldProp prop) {
        prop.setParent(this);
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), prop);
        } else {
            properties.add(prop);
        }
    }

    @Override
    public String getName() {
        return name;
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

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** A property of this type itself (entries' fields are found on the entry types). */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public LongProp getPrimaryKey() {
        return (LongProp) properties.get("id");
    }
}
