/* Stand-in for the platform: an entity type (main entity, entry or query row type). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    default String getExtendName() {
        return getName();
    }
}
