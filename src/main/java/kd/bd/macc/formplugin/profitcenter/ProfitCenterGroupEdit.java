/*
 * Edit form for a profit center group. It registers itself as the F7 listener for the create org,
 * the profit center on entry rows, and the parent group, and filters each picker. The group type
 * drives the "advconap" panel: type "stdpcg" hides it, and switching to that type also deletes
 * every entry row. The create org is prefilled on new records, and after binding the create org
 * and parent become read-only once set.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bd.macc.formplugin.base.PermissionEditPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 利润中心组插件
 */
public class ProfitCenterGroupEdit extends PermissionEditPlugin implements BeforeF7SelectListener {
    /**
     * 插件注册事件，注册创建组织、利润中心和上级的F7选择监听。
     *
     * @param e 参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // One plugin instance listens on all three fields, and beforeF7Select branches on the
        // property name.
        BasedataEdit createOrg = this.getControl("createorg");
        createOrg.addBeforeF7SelectListener(this);

        BasedataEdit profitCenter = this.getControl("profitcenter");
        profitCenter.addBeforeF7SelectListener(this);

        BasedataEdit parent = this.getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (name) {
            case "createorg":
                // The current user id is parsed to a number for the permission query.
                long userId = Long.parseLong(RequestContext.get().getUserId());
                String appNumber = this.getView().getFormShowParameter().getAppId();
                // Gets the orgs where the user holds this permission on bd_profitcentergroup in
                // the current app.
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "15", appNumber
                        , "bd_profitcentergroup", "47156aff000000ac");
                List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // The id filter is added only when the user lacks all-org permission. The pattern
                // filter below is always added.
                if (!(hasPermOrgResult.hasAllOrgPerm())) {
                    qFilters.add(new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                qFilters.add(new QFilter("orgpattern", "=", CommonConstant.ORG_PATTERN_ID));
                break;
            case "profitcenter":
                Object createorg = this.getModel().getValue("createorg");
                // The profit center filter depends on the create org, so without it the user is
                // told to fill it in and the picker does not open.
                if (createorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“创建组织”。", "ProfitCenterGroupEdit_0", "bd-macc-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters = formShowParameter.getListFilterParameter().getQFilters();
                // The allowed creators are the create org plus all its superiors. For example, org
                // 100 with superiors 10 and 1 yields createorg in (10, 1, 100).
                List<Long> orgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", ((DynamicObject) createorg).getLong("id"));
                orgs.add(((DynamicObject) createorg).getLong("id"));
                qFilters.add(new QFilter("createorg", "in", orgs));
                List<Long> existIds = new ArrayList<>(10);
                // Profit centers already on rows are collected so that the same one cannot be
                // picked for a second row. Rows with an empty profit center are skipped.
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntity) {
                    if (entry.get("profitcenter") != null) {
                        existIds.add(entry.getLong("profitcenter.id"));
                    }
                }
                // "not in" is added only when at least one id was found.
                if (!CadEmptyUtils.isEmpty(existIds)) {
                    qFilters.add(new QFilter("id", "not in", existIds));
                }
                break;
            case "parent":
                qFilters = formShowParameter.getListFilterParameter().getQFilters();
                Object value = this.getModel().getValue("type");
                // A parent must have the same type as this group. A null type is compared as the
                // empty string.
                qFilters.add(new QFilter("type", "=", value == null ? "" : String.valueOf(value)));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().getFormShowParameter().getCustomParam("isStdPcg");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only new records are prefilled. Edited or viewed records keep their stored create org.
        if (!OperationStatus.ADDNEW.equals(status)) {
            return;
        }
        // 新增单据回填表头创建组织
        Object createOrg = this.getView().getFormShowParameter().getCustomParam("createorg");
        // No create org parameter from the caller leaves the field empty and editable.
        if (createOrg != null) {
            this.getModel().setValue("createorg", createOrg);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String type = this.getModel().getDataEntity().getString("type");
        // The "advconap" panel is shown for every type except "stdpcg", matching the rule in
        // propertyChanged.
        if ("stdpcg".equals(type)) {
            this.getView().setVisible(false, "advconap");
        } else {
            this.getView().setVisible(true, "advconap");
        }
        Object parent = this.getModel().getValue("parent");
        // A group that already has a parent keeps it read-only. One without a parent stays
        // editable.
        if (parent == null) {
            this.getView().setEnable(true, "parent");
        } else {
            this.getView().setEnable(false, "parent");
        }
        Object createOrg = this.getModel().getValue("createorg");
        // A set create org is locked, as in the profit center form.
        if (createOrg != null) {
            this.getView().setEnable(false, "createorg");
        } else {
            this.getView().setEnable(true, "createorg");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        switch (property) {
            case "type":
                String type = this.getModel().getDataEntity().getString("type");
                // Switching to "stdpcg" deletes every row of entryentity and hides the panel.
                // Switching to another type only shows the panel again and does not restore
                // deleted rows.
                if ("stdpcg".equals(type)) {
                    // 切换利润中心组类型为标准利润中心组时，清空已有的分录及隐藏模板页签
                    this.getView().getModel().deleteEntryData("entryentity");
                    this.getView().setVisible(false, "advconap");
                } else {
                    this.getView().setVisible(true, "advconap");
                }
                break;
            default:
                break;
        }
    }
}
