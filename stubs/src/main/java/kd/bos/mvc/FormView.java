/* Stand-in for the platform: an open form. It holds the show parameter, page cache, model, plugins
 * and controls (made on demand by key), and records what the plugins asked of it. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;

public class FormView implements IFormView {
    public static final String ENABLE = "enable";
    public static final String VISIBLE = "visible";
    public static final String MUST_INPUT = "mustinput";

    private final FormShowParameter parameter;
    private final IPageCache pageCache = new PageCache();
    protected final FormViewPluginProxy proxy;
    private IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> states = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private PreOpenFormEventArgs openCancel;

    /** A message shown by a plugin: kind tip/error/success/message/confirm, and the confirm's callback. */
    public static final class Message {
        public final String kind;
        public final String title;
        public final String text;
        public final ConfirmCallBackListener callBack;

        Message(String kind, String title, String text, ConfirmCallBackListener callBack) {
            this.kind = kind;
            this.title = title;
            this.text = text;
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.proxy = createProxy();
    }

    protected FormViewPluginProxy createProxy() {
        return new FormViewPluginProxy(this);
    }

    public FormViewPluginProxy getProxy() {
        return proxy;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        // Service types other than the page cache, or a type the plugin proxy is an instance of,
        // give null in this stub, unlike the platform, which also provides client services such as
        // IClientViewProxy.
        return type.isInstance(proxy) ? (T) proxy : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> newControl(k, -1));
    }

    @Override
    public Control getFlexControl(String key, int row) {
        return newControl(key, row);
    }

    /** The control for a key by the field's type; keys that name no field are buttons. */
    protected Control newControl(String key, int row) {
        IDataEntityProperty prop = model == null ? null : model.getDataEntityType().findProperty(key);
        Control control;
        if ("treeview".equals(key)) {
            control = new TreeView();
        } else if ("billlistap".equals(key)) {
            control = new BillList();
        } else if ("filtercontainerap".equals(key)) {
            control = new FilterContainer();
        } else if (prop instanceof EntryProp) {
            control = new EntryGrid();
        } else if (prop instanceof MulBasedataProp) {
            control = new MulBasedataEdit();
        } else if (prop instanceof BasedataProp) {
            control = new BasedataEdit();
        } else if (prop instanceof TextProp) {
            control = new ComboEdit();
        } else if (prop != null) {
            control = new FieldEdit();
        } else {
            control = new Button();
        }
        control.setKey(key);
        control.setView(this);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setRow(row);
        }
        return control;
    }

    @Override
    public IFormView getParentView() {
        return Host.getView(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.getView(pageId);
    }

    /** Records a state (ENABLE, VISIBLE, MUST_INPUT) of a key, for one row or the head (row -1). */
    public void putState(String kind, String key, int row, boolean value) {
        states.put(kind + ":" + key + "#" + row, value);
    }

    /** The state last set, or null when never set. */
    public Boolean getState(String kind, String key, int row) {
        return states.get(kind + ":" + key + "#" + row);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // In this stub the enable state is only recorded for getState, keyed by kind, key and row;
        // unlike the platform, nothing reaches a client control.
        for (String key : keys) {
            putState(ENABLE, key, row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            putState(VISIBLE, key, -1, visible);
        }
    }

    @Override
    public void updateView() {
        // A refresh is only logged in getUpdatedViews in this stub, with "*" for the whole view;
        // unlike the platform, no control is redrawn.
        updatedViews.add("*");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
        updatedViews.add(key + "#" + row + "#" + parentRow);
    }

    /** Keys refreshed: "key", "key#row" or "key#row#parentRow". */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public void showTipNotification(String text) {
        messages.add(new Message("tip", null, text, null));
    }

    @Override
    public void showErrorNotification(String text) {
        messages.add(new Message("error", null, text, null));
    }

    @Override
    public void showSuccessNotification(String text) {
        messages.add(new Message("success", null, text, null));
    }

    @Override
    public void showMessage(String text) {
        messages.add(new Message("message", null, text, null));
    }

    @Override
    public void showMessage(String title, String text, MessageTypes type) {
        // The MessageTypes argument is ignored in this stub, so the message is recorded as a plain
        // one, while the platform shows it by its type.
        messages.add(new Message("message", title, text, null));
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        // Options and confirm type are ignored here, and the callback runs only when Host.confirm
        // gives an answer, whereas on the platform the user's reply does.
        messages.add(new Message("confirm", null, text, callBack));
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** Forms shown from this one; each got this page as its parent. */
    @Override
    public void showForm(FormShowParameter form) {
        // The form is only recorded in getShownForms and is not opened or run with plugins as on
        // the platform; it inherits this page as parent and, when it has none, this form's app id.
        form.setParentPageId(getPageId());
        if (form.getAppId() == null) {
            form.setAppId(parameter.getAppId());
        }
        shownForms.add(form);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form; the parent's plugin hears it through its close callback. */
    @Override
    public void close() {
        closed = true;
        Host.closed(this);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        invokedOperations.add(operateKey);
        return Host.operate(this, operateKey);
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    /** The preOpenForm event that cancelled the opening, or null. */
    public PreOpenFormEventArgs getOpenCancel() {
        return openCancel;
    }

    void setOpenCancel(PreOpenFormEventArgs openCancel) {
        this.openCancel = openCancel;
    }
}
