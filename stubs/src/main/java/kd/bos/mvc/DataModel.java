/* Stand-in for the platform: the data of an open form: its record built from the form's metadata;
 * setValue fires propertyChanged on the plugins at once (not between beginInit and endInit). */
package kd.bos.mvc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.FormViewPluginProxy;

public class DataModel implements IDataModel {
    private final MainEntityType type;
    private final FormViewPluginProxy proxy;
    private DynamicObject data;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(MainEntityType type, FormViewPluginProxy proxy) {
        this.type = type;
        this.proxy = proxy;
        this.data = new DynamicObject(type);
    }

    /** Starts over with a new record or a loaded one; the model is unchanged then. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty prop = type.findProperty(name.split("\\.")[0]);
        if (prop == null) {
            throw new IllegalArgumentException("Field " + name + " is not in " + type.getName());
        }
        return prop;
    }

    private DynamicObjectCollection rows(String entryName, int parentRow) {
        IDataEntityType owner = property(entryName).getParent();
        if (owner instanceof EntryType) {
            int row = parentRow < 0 ? getEntryCurrentRowIndex(owner.getName()) : parentRow;
            return rows(owner.getName(), -1).get(row).getDynamicObjectCollection(entryName);
        }
        return data.getDynamicObjectCollection(entryName);
    }

    private int rowIndex(IDataEntityProperty prop, int row) {
        if (!(prop.getParent() instanceof EntryType)) {
            return 0;
        }
        return row < 0 ? getEntryCurrentRowIndex(prop.getParent().getName()) : row;
    }

    private DynamicObject owner(IDataEntityProperty prop, int row, int parentRow) {
        if (!(prop.getParent() instanceof EntryType)) {
            return data;
        }
        return rows(prop.getParent().getName(), parentRow).get(rowIndex(prop, row));
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        return getValue(name, row, -1);
    }

    @Override
    public Object getValue(String name, int row, int parentRow) {
        return owner(property(name), row, parentRow).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        setValue(name, value, row, -1);
    }

    @Override
    public void setValue(String name, Object value, int row, int parentRow) {
        IDataEntityProperty prop = property(name);
        DynamicObject owner = owner(prop, row, parentRow);
        Object oldValue = owner.get(name);
        owner.set(name, value);
        Object newValue = owner.get(name);
        if (initDepth > 0 || same(oldValue, newValue)) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] {new ChangeData(rowIndex(prop, row), owner, oldValue, newValue)});
        proxy.fire(p -> p.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return rows(entryName, -1);
    }

    /** The row of the entry, or null when it has no such row. */
    @Override
    public DynamicObject getEntryRowEntity(String entryName, int row) {
        DynamicObjectCollection rows = rows(entryName, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return rows(entryName, -1).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int row) {
        currentRows.put(entryName, row);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        return insertEntryRow(entryName, rows(entryName, -1).size());
    }

    /** Inserts a new row at index; afterAddRow is fired for it. */
    @Override
    public int insertEntryRow(String entryName, int index) {
        DynamicObjectCollection rows = rows(entryName, -1);
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        renumber(rows);
        setEntryCurrentRowIndex(entryName, index);
        if (initDepth == 0) {
            dataChanged = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) property(entryName),
                    new RowDataEntity[] {new RowDataEntity(index, row)});
            proxy.fire(p -> p.afterAddRow(args));
        }
        return index;
    }

    /**
     * This stub fires no plugin event when a row is deleted. The platform model does: deleting a
     * row raises afterDeleteRow on the plugins.
     */
    @Override
    public void deleteEntryRow(String entryName, int row) {
        DynamicObjectCollection rows = rows(entryName, -1);
        rows.remove(row);
        renumber(rows);
        dataChanged = dataChanged || initDepth == 0;
    }

    @Override
    public void deleteEntryData(String entryName) {
        rows(entryName, -1).clear();
        dataChanged = dataChanged || initDepth == 0;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
