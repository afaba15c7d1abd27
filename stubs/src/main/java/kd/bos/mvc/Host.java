/* Stand-in for the platform: the platform's part. It opens forms and lists with their plugins in
 * the platform's order and fires the user's actions on them. Open views are found by page id. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.base.AbstractBasedataController;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.StandardTreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.dataentity.entity.LocaleString;

public final class Host {
    /** Operations that change stored records. */
    private static final List<String> STORE_OPERATIONS =
            Arrays.asList("save", "submit", "audit", "unsubmit", "unaudit", "delete", "enable", "disable");
    private static final Map<String, FormView> VIEWS = new HashMap<>();
    private static int pages;

    private Host() {
    }

    /** Forgets every open view. */
    public static void reset() {
        VIEWS.clear();
    }

    public static FormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Opens the form of formId (ADDNEW: new data; EDIT: the BillShowParameter's pk loaded). */
    public static FormView openForm(String formId, FormShowParameter parameter, AbstractFormPlugin... plugins) {
        if (parameter.getFormId() == null) {
            parameter.setFormId(formId);
        }
        return open(new FormView(parameter), formId, plugins);
    }

    /** Opens the list of entity; a list with tree list plugins gets its group tree. */
    public static ListView openList(String entity, ListShowParameter parameter, AbstractFormPlugin... plugins) {
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(entity);
        }
        return (ListView) open(new ListView(parameter), entity, plugins);
    }

    private static FormView open(FormView view, String entity, AbstractFormPlugin[] plugins) {
        FormShowParameter parameter = view.getFormShowParameter();
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + ++pages);
        }
        VIEWS.put(parameter.getPageId(), view);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (parameter.getCaption() == null) {
            parameter.setCaption(type.getDisplayName() + (view instanceof ListView ? "列表" : ""));
        }
        DataModel model = new DataModel(type, view.getProxy());
        view.setModel(model);
        Arrays.stream(plugins).forEach(view.getProxy()::addPlugin);
        view.getProxy().fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(view);
        view.getProxy().fire(p -> p.registerListener(e));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.getProxy().fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            view.setOpenCancel(preOpen);
            return view;
        }
        if (view instanceof ListView) {
            filterContainerInit((ListView) view);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (parameter.getStatus() == OperationStatus.ADDNEW || pk == null) {
            // A new base data record's create org defaults to the current org.
            long org = RequestContext.get().getOrgId();
            if (!(view instanceof ListView) && type instanceof BasedataEntityType && type.getProperties().get("createorg") != null && org != 0L) {
                model.getDataEntity().set("createorg", org);
            }
            view.getProxy().fire(p -> p.afterCreateNewData(e));
        } else {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entity));
            view.getProxy().fire(p -> p.afterLoadData(e));
        }
        view.getProxy().fire(p -> p.beforeBindData(e));
        view.getProxy().fire(p -> p.afterBindData(e));
        if (view instanceof ListView && view.getProxy().getPlugins().stream().anyMatch(p -> p instanceof StandardTreeListPlugin)) {
            createTree((ListView) view);
        }
        return view;
    }

    /** Builds the group tree of a tree list (createTreeListView, the view's initialize) and loads
     * the root's children. */
    public static void createTree(ListView list) {
        ITreeListView tree = list.getProxy().fireCreateTreeListView();
        list.setTreeListView(tree == null ? new StandardTreeListView() : tree);
        list.getTreeListView().initialize(list, list.getControl("treeview"));
        TreeNode root = list.getTreeListView().getTreeModel().getRoot();
        refreshNode(list, root == null ? StandardTreeListPlugin.ROOT_ID : root.getId());
    }

    /** The user enters a value (row -1: a head field or the current row); an entry cell entered
     * makes its row the current one. */
    public static void setValue(FormView view, String field, Object value, int row) {
        IDataEntityProperty prop = view.getModel().getDataEntityType().findProperty(field);
        if (row >= 0 && prop != null && prop.getParent() instanceof EntryType) {
            view.getModel().setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        view.getModel().setValue(field, value, row);
    }

    /** The user clicks the control of key (a button or a field with click listeners). */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        EventObject e = new EventObject(control);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(e);
        }
    }

    /** The user clicks a toolbar item; unless cancelled, its operation (when given) runs after. */
    public static boolean itemClick(FormView view, String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey, operationKey);
        view.getProxy().fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(view, itemKey, operationKey);
        view.getProxy().fire(p -> p.itemClick(e));
        if (operationKey != null) {
            operate(view, operationKey);
        }
        return true;
    }

    /** The user opens the F7 list of a base data field; null when a listener cancelled it. */
    public static ListShowParameter f7(FormView view, String field, int row) {
        IDataEntityProperty prop = view.getModel().getDataEntityType().findProperty(field);
        if (row >= 0) {
            view.getModel().setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : ((BasedataProp) prop).getBaseEntityId());
        list.setLookUp(true);
        list.setAppId(view.getFormShowParameter().getAppId());
        // The form's main org is the list's use org.
        String mainOrg = view.getModel().getDataEntityType().getMainOrg();
        Object org = mainOrg == null ? null : view.getModel().getValue(mainOrg);
        if (org instanceof DynamicObject) {
            list.setUseOrgId(((DynamicObject) org).getLong("id"));
        }
        BasedataEdit edit = view.getControl(field);
        // A head field's event row is 0, as in its ChangeData.
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, prop.getParent() instanceof EntryType ? row : 0, list);
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        list.getListFilterParameter().getQFilters().addAll(coreFilters(edit, BasedataControllerSourceEnum.F7, list));
        return (ListShowParameter) e.getFormShowParameter();
    }

    /** The core filters of the listed base data's controller (named in its metadata), if any. */
    private static List<QFilter> coreFilters(Object source, BasedataControllerSourceEnum sourceEnum, ListShowParameter list) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(list.getBillFormId());
        String controller = type instanceof BasedataEntityType ? ((BasedataEntityType) type).getController() : null;
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(source, sourceEnum, list);
        if (controller != null) {
            try {
                ((AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance()).buildBaseDataCoreFilter(e);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("controller " + controller, ex);
            }
        }
        return e.getQfilters();
    }

    /** Runs an operation: beforeDoOperation, the store's part unless cancelled, afterDoOperation.
     * Returns null when cancelled. */
    public static OperationResult operate(FormView view, String key) {
        FormOperate operate = "save".equals(key) ? new Save() : new FormOperate();
        operate.setOperateKey(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.getProxy().fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        // Operations run by key alone in this stub (save, submit, newentry, the store operations
        // and refresh; any other key does nothing), while the platform runs the operation that its
        // metadata defines.
        OperationResult result = view instanceof ListView ? listOperation((ListView) view, operate) : formOperation(view, operate);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        view.getProxy().fire(p -> p.afterDoOperation(after));
        return result;
    }

    private static OperationResult formOperation(FormView view, FormOperate operate) {
        String key = operate.getOperateKey();
        DataModel model = (DataModel) view.getModel();
        String entity = model.getDataEntityType().getName();
        OperationResult result = new OperationResult();
        if ("save".equals(key) || "submit".equals(key)) {
            OperationServiceHelper.executeOperate("save", entity, new Object[] {model.getDataEntity()}, operate.getOption());
            view.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
        if ("newentry".equals(key)) {
            // The new row operation adds a row to the form's (first) entry.
            model.getDataEntityType().getProperties().stream().filter(p -> p instanceof kd.bos.entity.property.EntryProp)
                    .findFirst().ifPresent(p -> model.createNewEntryRow(p.getName()));
        }
        Object pk = model.getDataEntity().getPkValue();
        if ("save".equals(key)) {
            result.getSuccessPkIds().add(pk);
        } else if (STORE_OPERATIONS.contains(key)) {
            result = OperationServiceHelper.executeOperate(key, entity, new Object[] {pk}, operate.getOption());
        }
        boolean reload = STORE_OPERATIONS.contains(key) && !"delete".equals(key) || "refresh".equals(key);
        if (reload && pk instanceof Long && (Long) pk != 0L) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, entity));
            if ("refresh".equals(key)) {
                // A refresh loads and binds the data again, as an open does.
                EventObject e = new EventObject(view);
                view.getProxy().fire(p -> p.afterLoadData(e));
                view.getProxy().fire(p -> p.beforeBindData(e));
                view.getProxy().fire(p -> p.afterBindData(e));
            }
        }
        return result;
    }

    private static OperationResult listOperation(ListView view, FormOperate operate) {
        String key = operate.getOperateKey();
        BillList billList = view.getControl("billlistap");
        if ("new".equals(key) || "modify".equals(key)) {
            showBill(view, "new".equals(key) ? null : billList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
        } else if ("refresh".equals(key)) {
            billList.refreshData();
        } else if (STORE_OPERATIONS.contains(key)) {
            return OperationServiceHelper.executeOperate(key, view.getModel().getDataEntityType().getName(),
                    billList.getSelectedRows().getPrimaryKeyValues(), operate.getOption());
        }
        return new OperationResult();
    }

    /** The user answers the last confirm shown by the view. */
    public static void confirm(FormView view, MessageBoxResult answer) {
        FormView.Message last = null;
        for (FormView.Message m : view.getMessages()) {
            last = "confirm".equals(m.kind) ? m : last;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, last.callBack.getCallBackId(), answer);
        view.getProxy().fire(p -> p.confirmCallBack(e));
    }

    /** The user closes the form: beforeClosed, then unless cancelled the form closes. */
    public static BeforeClosedEvent close(FormView view) {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.getProxy().fire(p -> p.beforeClosed(e));
        if (!e.isCancel()) {
            view.close();
        }
        return e;
    }

    /** A form closed: the parent's plugin named by its close callback gets the returned data. */
    static void closed(FormView child) {
        FormView parent = getView(child.getFormShowParameter().getParentPageId());
        CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, callBack.getActionId(), child.getReturnData());
        boolean named = parent.getProxy().getPlugins().contains(callBack.getPlugin());
        parent.getProxy().fire(p -> {
            if (!named || p == callBack.getPlugin()) {
                p.closedCallBack(e);
            }
        });
    }

    /** The list loads its rows: the filter container's values, the tree node's filter and the
     * given filters, as the list plugins leave them. */
    public static List<QFilter> setFilter(ListView view, QFilter... filters) {
        List<QFilter> list = new ArrayList<>(Arrays.asList(filters));
        for (List<ControlFilter> controlFilters : view.getControlFilters().getFiltersListMap().values()) {
            for (ControlFilter f : controlFilters) {
                List<Object> values = new ArrayList<>();
                f.getValue().forEach(v -> values.add(v instanceof String && ((String) v).matches("-?\\d+") ? Long.valueOf((String) v) : v));
                list.add(new QFilter(f.getFieldName(), "in", values));
            }
        }
        if (view.getNodeFilter() != null) {
            list.add(view.getNodeFilter());
        }
        list.addAll(coreFilters(view.getControl("billlistap"), BasedataControllerSourceEnum.LIST, (ListShowParameter) view.getFormShowParameter()));
        SetFilterEvent e = new SetFilterEvent(view, list);
        fireList(view, p -> p.setFilter(e));
        return e.getQFilters();
    }

    /** The list opens a bill (pk null: a new one); null when a plugin cancelled. */
    public static BillShowParameter showBill(ListView view, Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(view.getModel().getDataEntityType().getName());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(view, bill);
        fireList(view, p -> p.beforeShowBill(e));
        if (e.isCancel()) {
            return null;
        }
        view.showForm(bill);
        return bill;
    }

    /** The list builds its columns, one per field of the entity. */
    public static List<IListColumn> createListColumns(ListView view) {
        List<IListColumn> columns = new ArrayList<>();
        view.getModel().getDataEntityType().getAllFields().keySet().forEach(k -> columns.add(new ListColumn(k)));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(view, columns);
        fireList(view, p -> p.beforeCreateListColumns(args));
        return columns;
    }

    /** Builds the common filter columns (one per head base data field, its options the stored
     * records), fires filterContainerInit and takes the columns' defaults as the chosen values. */
    public static void filterContainerInit(ListView view) {
        List<FilterColumn> columns = new ArrayList<>();
        for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties()) {
            if (!(prop instanceof BasedataProp) || ((BasedataProp) prop).getComplexType() == null) {
                continue;
            }
            CommonFilterColumn column = new CommonFilterColumn(prop.getName() + ".id");
            MainEntityType base = ((BasedataProp) prop).getComplexType();
            boolean named = base.getProperties().get("name") != null;
            for (DynamicObject row : QueryServiceHelper.query(base.getName(), named ? "id,name" : "id", new QFilter[0])) {
                ComboItem item = new ComboItem();
                item.setValue(row.getString("id"));
                item.setCaption(new LocaleString(named ? row.getString("name") : row.getString("id")));
                column.getComboItems().add(item);
            }
            columns.add(column);
        }
        view.setCommonFilterColumns(columns);
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        fireList(view, p -> p.filterContainerInit(args));
        for (FilterColumn column : columns) {
            List<Object> values = ((CommonFilterColumn) column).getDefaultValues();
            if (!values.isEmpty() && values.get(0) != null) {
                List<ControlFilter> filter = new ArrayList<>();
                filter.add(new ControlFilter(column.getFieldName(), new ArrayList<>(values)));
                view.getControlFilters().getFiltersListMap().put(column.getFieldName(), filter);
            }
        }
    }

    /** The user searches with values for one filter column; the chosen values afterwards are the
     * "customfilter" rows as the plugins leave them. */
    public static FilterContainerSearchClickArgs filterSearch(ListView view, String fieldName, String... values) {
        Map<String, List<ControlFilter>> chosen = view.getControlFilters().getFiltersListMap();
        List<ControlFilter> filter = new ArrayList<>();
        filter.add(new ControlFilter(fieldName, new ArrayList<>(Arrays.asList((Object[]) values))));
        chosen.put(fieldName, filter);
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (List<ControlFilter> filters : chosen.values()) {
            for (ControlFilter f : filters) {
                Map<String, List<Object>> row = new HashMap<>();
                row.put("FieldName", new ArrayList<>(Arrays.asList((Object) f.getFieldName())));
                row.put("Value", new ArrayList<>(f.getValue()));
                custom.add(row);
                current = fieldName.equals(f.getFieldName()) ? row : current;
            }
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainer container = view.getControl("filtercontainerap");
        SearchClickEvent search = new SearchClickEvent(container, filterValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(search, current);
        fireList(view, p -> p.filterContainerSearchClick(args));
        fireList(view, p -> p.filterContainerAfterSearchClick(args));
        container.getAfterSearchClickListeners().forEach(l -> l.click(search));
        ControlFilters after = new ControlFilters();
        for (Map<String, List<Object>> row : filterValues.get("customfilter")) {
            String name = String.valueOf(row.get("FieldName").get(0));
            after.getFiltersListMap().computeIfAbsent(name, k -> new ArrayList<>()).add(new ControlFilter(name, row.get("Value")));
        }
        view.setControlFilters(after);
        return args;
    }

    /** The user opens the F7 list of a filter column. */
    public static BeforeFilterF7SelectEvent filterF7(ListView view, String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        fireList(view, p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    /** The tree asks for the children of a node. Each tree request binds the tree view to the
     * plugins again, as the platform does per request. */
    public static void refreshNode(ListView view, String nodeId) {
        ITreeListView tree = view.getTreeListView();
        view.getProxy().setTreeListView(tree);
        tree.getTreeModel().refreshNode(nodeId);
        tree.refreshTreeNode(nodeId);
    }

    /** The user clicks a tree node: it becomes the current and focused node. */
    public static void treeNodeClick(ListView view, String nodeId) {
        ITreeListView tree = view.getTreeListView();
        view.getProxy().setTreeListView(tree);
        ITreeModel model = tree.getTreeModel();
        model.setCurrentNodeId(nodeId);
        TreeNode node = model.getRoot() == null ? null : model.getRoot().getTreeNode(nodeId);
        tree.getTreeView().focusNode(node != null ? node : new TreeNode(null, nodeId, null));
        view.getProxy().fireTreeNodeClick(new TreeNodeEvent(tree.getTreeView(), nodeId));
    }

    private static void fireList(ListView view, java.util.function.Consumer<AbstractListPlugin> event) {
        view.getProxy().fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }
}
