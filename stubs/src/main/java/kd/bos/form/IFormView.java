/* Stand-in for the platform: the view of an open form, as its plugins see it. */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends Control> T getControl(String key);

    /** The field editor of one entry row. */
    Control getFlexControl(String key, int row);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateView(String key, int row, int parentRow);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showSuccessNotification(String text);

    void showMessage(String text);

    void showMessage(String title, String text, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    OperationResult invokeOperation(String operateKey);
}
