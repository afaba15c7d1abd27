/* Stand-in for the platform: the model of a list: the entity it lists. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
