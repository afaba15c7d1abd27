/* Stand-in for the platform: lets a plugin give a tree list its own tree view. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.ITreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private ITreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public ITreeListView getView() {
        return view;
    }

    public void setView(ITreeListView view) {
        this.view = view;
    }
}
