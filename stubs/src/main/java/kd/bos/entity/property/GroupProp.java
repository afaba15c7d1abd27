/* Stand-in for the platform: the group field of a base data shown under a group tree. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;

public class GroupProp extends BasedataProp {
    private boolean needRefreshTree = true;

    public boolean isNeedRefreshTree() {
        return needRefreshTree;
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }

    /** The group entity. */
    public IDataEntityType getEntityType() {
        return getComplexType();
    }
}
