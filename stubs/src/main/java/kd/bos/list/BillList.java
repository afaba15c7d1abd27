/* Stand-in for the platform: the grid of a list: the selected rows (kept live), clears and reloads. */
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    /** Selects the stored records of the list's entity; each row carries the record's status. */
    public void select(Object... pks) {
        String entity = ((IListView) getView()).getListModel().getDataEntityType().getName();
        for (Object pk : pks) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entity);
            ListSelectedRow row = new ListSelectedRow(pk);
            if (record.containsProperty("status")) {
                row.setBillStatus(record.getString("status"));
            }
            selectedRows.add(row);
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** The first selected row, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refreshData() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
