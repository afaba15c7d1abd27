/*
 * Edit form for a single profit center. It registers itself as the F7 listener for the create-org
 * and profit center group fields and adds filters to those pickers before they open. On a new
 * record it fills both fields from the caller's custom parameters. After binding it locks the
 * create org once it holds a value.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.EventObject;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.formplugin.base.PermissionEditPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 利润中心插件
 */
public class ProfitCenterEdit extends PermissionEditPlugin implements BeforeF7SelectListener {
    /**
     * 插件注册事件，注册创建组织和利润中心组的F7选择监听。
     *
     * @param e 参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls share this plugin as listener, so beforeF7Select tells them apart by
        // property name.
        BasedataEdit createOrg = this.getControl("createorg");
        createOrg.addBeforeF7SelectListener(this);

        BasedataEdit profitCenterGroup = this.getControl("profitcentergroup");
        profitCenterGroup.addBeforeF7SelectListener(this);
    }

    /**
     * f7 打开前事件监听
     *
     * @param beforeF7SelectEvent 参数
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "createorg":
                // The current user id from the request context is parsed to a number for the
                // permission query.
                long userId = Long.parseLong(RequestContext.get().getUserId());
                String appNumber = this.getView().getFormShowParameter().getAppId();
                // Gets the orgs where this user holds the given permission on bd_profitcenter
                // within the form's app.
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15",
                        appNumber, "bd_profitcenter", "47156aff000000ac");
                ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
                // The id filter is added only when the user lacks permission on all orgs. With
                // full permission, every org of the required pattern is listed.
                if (!(hasPermOrgResult.hasAllOrgPerm())) {
                    listFilterParameter.getQFilters().add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                // This org-pattern filter applies in both cases.
                listFilterParameter.getQFilters().add(new QFilter("orgpattern", "=", CommonConstant.ORG_PATTERN_ID));
                break;
            case "profitcentergroup":
                listFilterParameter = formShowParameter.getListFilterParameter();
                // The group picker offers only groups of type "stdpcg".
                listFilterParameter.getQFilters().add(new QFilter("type", "=", "stdpcg"));
                break;
            default:
                break;
        }
    }

    /**
     * 绑定数据后触发的事件监听
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object value = getModel().getValue("createorg");
        // A create org that is already set (loaded or prefilled) becomes read-only. An empty one
        // stays editable so the user can choose it.
        if (value != null) {
            this.getView().setEnable(false, "createorg");
        } else {
            this.getView().setEnable(true, "createorg");
        }
    }

    /**
     * 新建数据后触发事件
     *
     * @param e 参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Prefilling happens only for the ADDNEW status. Other statuses keep the stored values. A
        // parameter that the caller did not pass leaves its field unchanged.
        if (OperationStatus.ADDNEW.equals(status)) {
            // 新增单据回填表头创建组织
            Object createOrg = this.getView().getFormShowParameter().getCustomParam("createorg");
            if (createOrg != null) {
                this.getModel().setValue("createorg", createOrg);
            }
            Object profitCenterGroup = this.getView().getFormShowParameter().getCustomParam("profitcentergroup");
            if (profitCenterGroup != null) {
                this.getModel().setValue("profitcentergroup", profitCenterGroup);
            }
        }
    }
}
