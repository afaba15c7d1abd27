/* Stand-in for the platform: the view of an open list. */
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();
}
