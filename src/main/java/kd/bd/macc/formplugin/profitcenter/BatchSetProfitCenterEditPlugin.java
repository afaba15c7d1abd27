/*
 * Backs a dialog that assigns one profit center to a batch of cost centers. When new data is
 * created, the read-only org field is filled from the caller's "org" custom parameter. The
 * "confirm" operation receives the caller's "costCenterIdList" and the chosen profit center id as
 * operation option variables. After confirm, success returns true to the parent form and closes
 * the dialog, and failure shows an error notification.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 批量设置利润中心关联表单
 */
public class BatchSetProfitCenterEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BatchSetProfitCenterEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String org = (String) formShowParameter.getCustomParam("org");
        // Long.parseLong throws NumberFormatException for a missing or non-numeric "org" (null or
        // "abc", for example), so the error is logged and the field gets 0 instead of failing the
        // form.
        long orgId = 0L;
        try {
            orgId = Long.parseLong(org);
        } catch (NumberFormatException exception) {
            logger.error("批量设置利润中心转换组织id错误，org: {}。", org);
        }
        getModel().setValue("org", orgId);
        // The org comes from the caller, so the user cannot change it here.
        getView().setEnable(false, "org");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "confirm":
                DynamicObject profitCenter = (DynamicObject) this.getModel().getValue("profitcenter");
                // If no profit center is selected, 0 is sent as its id.
                long profitCenterId = 0L;
                if (profitCenter != null) {
                    profitCenterId = profitCenter.getLong("id");
                }
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                List<Object> idList = (List<Object>) formShowParameter.getCustomParam("costCenterIdList");
                // Option variables carry strings, so the id list is passed as its JSON text and
                // the profit center id as decimal text, for example "123".
                OperateOption option = operate.getOption();
                option.setVariableValue("costCenterIdList", SerializationUtils.toJsonString(idList));
                option.setVariableValue("profitCenterId", Long.toString(profitCenterId));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "confirm":
                consoleConfirmResult(args);
                break;
            default:
                break;
        }
    }

    /**
     * 批量设置利润中心的确定请求返回结果处理
     *
     * @param args 服务事件参数
     */
    protected void consoleConfirmResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (operationResult.isSuccess()) {
            // The true flag is handed to the parent before closing, so the parent can tell a
            // successful confirm from a plain close.
            getView().returnDataToParent(true);
            getView().close();
        } else {
            getView().showErrorNotification(ResManager.loadKDString("批量设置利润中心失败。", "BatchSetProfitCenterEditPlugin_0", "bd-assistant-formplugin"));
        }
    }
}
