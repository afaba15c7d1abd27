/*
 * List of profit center field configurations. The enable and disable toolbar buttons first ask for
 * confirmation and cancel the click. confirmCallBack then runs the matching operation only when
 * the user answers Yes, matched by the callback id given to the confirm box. A search click stores
 * the business bill chosen in the custom filter in the page cache. beforeShowBill passes that
 * value to any bill form opened from the list as a custom parameter.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 利润中心字段配置列表插件
 */
public class ProfitCenterFieldListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 获取按钮编码
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblenable":
                // The callback id "enable" ties this dialog to the enable branch in
                // confirmCallBack.
                this.getView().showConfirm(
                        ResManager.loadKDString("启用配置，配置单据业务执行时将自动填充利润中心字段，是否继续？", "ProfitCenterFieldListPlugin_0", "bd-macc-formplugin"),
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Delete,
                        new ConfirmCallBackListener("enable", this));
                // Cancelling stops the button's own action now. The operation runs later, only
                // from confirmCallBack.
                evt.setCancel(true);
                break;
            case "tbldisable":
                this.getView().showConfirm(
                        ResManager.loadKDString("禁用配置，单据的利润中心字段将停止自动填充服务，是否继续？", "ProfitCenterFieldListPlugin_1", "bd-macc-formplugin"),
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Delete,
                        new ConfirmCallBackListener("disable", this));
                evt.setCancel(true);
                break;
            default:
                break;
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        // Without custom filter entries, the cached business bill is left as it was.
        if (customFilter == null || customFilter.isEmpty()) {
            return;
        }
        for (Map<String, List<Object>> map : customFilter) {
            List<Object> names = map.get("FieldName");
            // Only the filter entry whose first field name is "businessbill.id" is used.
            if (String.format("%s.id", "businessbill").equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");
                if (vals == null || vals.isEmpty()) {
                    continue;
                }
                // Only the first selected value is stored. With bills 5 and 7 chosen, for example,
                // "5" is cached.
                this.getPageCache().put("businessbill", String.valueOf(vals.get(0)));
            }

        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        super.beforeShowBill(args);
        String businessBill = this.getPageCache().get("businessbill");
        // Before any search has stored a bill, the opened form gets no "businessbill" parameter.
        if (businessBill != null) {
            BillShowParameter paramter = args.getParameter();
            paramter.setCustomParam("businessbill", businessBill);
        }
    }

    /**
     * 确认框的回调方法，点击“是”时执行启用或禁用操作。
     *
     * @param messageBoxClosedEvent 事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any result other than Yes, or an unknown callback id, runs nothing.
        if ("enable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("enable");
        } else if ("disable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("disable");
        }
    }
}
