/*
 * Narrows the profit center and business unit pickers on the profit-center mapping edit form, and
 * keeps the cal checkbox from being cleared while the chosen profit center is still referenced.
 * registerListener subscribes this plugin to both picker controls, and beforeF7Select then appends
 * a filter from ProfitCenterMappingF7Filter built from the form's org value (plus the current user
 * for bizorg). propertyChanged queries cal_bd_costaccount on each change of cal to false and, when
 * a match exists, sets cal back to true and shows a tip naming both records.
 */
package kd.bd.macc.formplugin.profitcenter.profitcentermapping;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心映射-编辑界面插件
 */
public class ProfitCenterMappingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Both controls report their pre-open event to this same plugin, so beforeF7Select has to tell
     * them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //利润中心F7列表加载数据前事件。
        BasedataEdit profitCenter = this.getControl("profitcenter");
        profitCenter.addBeforeF7SelectListener(this);

        //业务单元F7列表加载数据前事件。
        BasedataEdit bizOrg = this.getControl("bizorg");
        bizOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The cast assumes a list-style picker; filters appended to this list narrow the rows the
        // picker loads.
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        switch (name) {
            case "profitcenter":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // An empty org leaves the id at 0, which the filter helper turns into a condition
                // no row meets, so nothing can be picked until an org is set.
                long orgId = 0L;
                if (org != null) {
                    orgId = org.getLong("id");
                }
                QFilter profitCenterFilter = ProfitCenterMappingF7Filter.getProfitCenterFilter(orgId);
                qFilters.add(profitCenterFilter);
                break;
            case "bizorg":
                DynamicObject ownerOrg = (DynamicObject) this.getModel().getValue("org");
                long ownerOrgId = 0L;
                if (ownerOrg != null) {
                    ownerOrgId = ownerOrg.getLong("id");
                }
                // A zero org id or user id gives a match-nothing filter, so the business unit list
                // stays empty in that case.
                QFilter bizOrgFilter = ProfitCenterMappingF7Filter.getBizOrgFilter(ownerOrgId, RequestContext.get().getCurrUserId());
                qFilters.add(bizOrgFilter);
                break;
            // Any other field opens its picker without an added filter.
            default:
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("cal".equals(name)) {
            // Only the first change row is read.
            ChangeData changeData = e.getChangeSet()[0];
            Boolean newValue = (Boolean) changeData.getNewValue();
            // Only a change to false is checked; a change to true or a null value passes through
            // untouched.
            if (newValue == null || newValue) {
                return;
            }
            DynamicObject profitCenter = (DynamicObject) this.getModel().getValue("profitcenter");
            // With no profit center, or one whose id is 0, there is nothing to look up.
            if (profitCenter == null || profitCenter.getLong("id") == 0L) {
                return;
            }
            long id = profitCenter.getLong("id");
            // Any cost account with this profit center in its profitcenterentry rows blocks the
            // change; queryOne supplies one such record's number for the tip.
            DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "number", new QFilter("profitcenterentry.profitcenter", "=", id).toArray());
            if (costAccount == null) {
                return;
            }
            // Setting cal to true fires propertyChanged again, but that call returns at the
            // new-value check, so it does not loop.
            this.getModel().setValue("cal", true);
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("利润中心“%1$s”已被成本账簿“%2$s”使用。", "ProfitCenterMappingEditPlugin_0", "bd-macc-formplugin"),
                            profitCenter.getString("number"), costAccount.getString("number")));

        }

    }

}
