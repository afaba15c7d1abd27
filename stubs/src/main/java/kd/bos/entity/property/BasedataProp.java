/* Stand-in for the platform: a field referencing a base data record of baseEntityId. */
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public BasedataEntityType getComplexType() {
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
