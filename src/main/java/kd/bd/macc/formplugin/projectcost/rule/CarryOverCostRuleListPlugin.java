/*
 * Keeps the list filter bar's org and cost account in the page cache and hands them to the edit
 * form. filterContainerInit defaults the org to the cached value or the first option, then
 * rebuilds the cost account options for that org and caches the first one. When a search changes
 * the org, the new org is cached, the cost account filter is dropped and init runs again. The org
 * lookup is limited to orgs the user may access, and the cost account lookup to enabled accounts
 * of the cached org. beforeShowBill refuses to open a bill until both values are cached.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.ClickEventHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 结转规则-列表页
 */
public class CarryOverCostRuleListPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(CarryOverCostRuleListPlugin.class);
    // 组织点击
    private volatile boolean orgClick = false;
    // 成本账簿点击
    private volatile boolean costAccountClick = false;

    /**
     * Saved by filterContainerInit so that filterContainerSearchClick can run init again after an
     * org change.
     */
    private FilterContainerInitArgs filterContainerInitArgs = null;

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> filters = args.getQfilters();
        String fieldName = args.getFieldName();
        // The field names carry an ".id" suffix because the filter columns are bound to the id of
        // the referenced data.
        switch (fieldName) {
            // 核算组织过滤：按当前用户有权限的组织过滤
            case "org.id":
                long currUserId = RequestContext.get().getCurrUserId();
                // With no current user, the always-false "1 != 1" filter makes the org lookup
                // empty; the same happens when no permission result comes back.
                if (currUserId == 0) {
                    filters.add(QFilter.of("1 != 1"));
                    return;
                }
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(currUserId, false);
                if (userHasPermOrgs == null) {
                    filters.add(QFilter.of("1 != 1"));
                    return;
                }
                // 不具备全组织权限
                if (!userHasPermOrgs.hasAllOrgPerm()) {
                    // Users with permission on every org get no extra filter; all others see only
                    // their permitted orgs.
                    filters.add(new QFilter("id", "in", userHasPermOrgs.getHasPermOrgs()));
                }
                break;
            case "costaccount.id":
                // Cost account choices follow the org cached by filterContainerInit or a search.
                // With no cached org, no extra filter is added.
                String orgId = getPageCache().get("org");
                if (!StringUtils.isEmpty(orgId)) {
                    QFilter enabledCostAccountIdsFilter = OrgHelper.getEnableCostAccountQfilterByOrg(Long.parseLong(orgId), true, this.getView().getFormShowParameter().getAppId());
                    args.getQfilters().add(enabledCostAccountIdsFilter);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.filterContainerInitArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode, no defaults are set and nothing is cached.
        if (listShowParameter.isLookUp()) {
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // 核算组织默认取值第一行数据的值
            if (fieldName.startsWith("org.")) {
                List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                String orgId = getPageCache().get("org");
                // A cached org wins. Otherwise the first org in the list, if any, becomes the
                // default and is cached.
                orgId = orgId == null && !comboItems.isEmpty() ? comboItems.get(0).getValue() : orgId;
                commonFilterColumn.setDefaultValues(new Object[]{orgId});
                getPageCache().put("org", orgId);
            }
            // 成本账簿默认取核算组织下主账簿值
            if (fieldName.startsWith("costaccount.")) {
                String costAccountId = getPageCache().get("costaccount");
                // Uses the org cached so far, which is the value set just above when the org
                // column comes before the cost account column.
                this.resetCostAccount(commonFilterColumn, getPageCache().get("org"));
            }

        }
    }

    /**
     * 重置过滤页面成本账簿
     */
    private void resetCostAccount(CommonFilterColumn commonFilterColumn, String orgId) {
        // 获取成本账簿下拉列表
        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        // The old options are cleared first so that accounts of a previous org disappear. With no
        // org, the list stays empty and the cache is left as it is.
        listcomitem.clear();
        // 核算组织为空 清空成本账簿
        if (!StringUtils.isEmpty(orgId)) {
            List<ComboItem> comboItems = getCostAccountByOrg(orgId);
            if (CollectionUtils.isEmpty(comboItems)) {
                // No matching account: default "0", and the cached account is cleared.
                commonFilterColumn.setDefaultValue("0");
                getPageCache().remove("costaccount");
                return;
            }
            commonFilterColumn.setComboItems(comboItems);

            // 成本账簿默认取值第一行数据的值
            String defVal = comboItems.get(0).getValue();
            commonFilterColumn.setDefaultValue(defVal);
            getPageCache().put("costaccount", defVal);
        }
    }


    /**
     * Builds id/name combo items from cal_bd_costaccount rows with status "C" and enable true,
     * sorted main account first and then by number. Example: an org with main account A and other
     * account B yields [A, B]. An empty query result gives an empty list, never null.
     */
    private List<ComboItem> getCostAccountByOrg(String orgId) {
        QFilter filter = null;
        if (!StringUtils.isEmpty(orgId)) {
            filter = new QFilter("calorg", "=", Long.parseLong(orgId));
        } else {
            // Without an org, any account whose calorg is greater than 0 matches.
            filter = new QFilter("calorg", ">", 0L);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");

        if (!StringUtils.isEmpty(orgId)) {
            // With an org, the enabled-account filter from OrgHelper is added as well, so only
            // accounts passing both filters match.
            filter.and(OrgHelper.getEnableCostAccountQfilterByOrg(Long.parseLong(orgId), true, this.getView().getFormShowParameter().getAppId()));
        }
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[]{filter, statusFilter, enableFilter}, "ismainaccount desc,number asc");
        List<ComboItem> acctItems = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(ccs)) {
            return acctItems;
        } else {
            ccs.forEach((cc) -> {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cc.getString("name")));
                item.setValue(cc.getString("id"));
                if (!acctItems.contains(item)) {
                    acctItems.add(item);
                }

            });
            return acctItems;
        }
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Opening a bill needs both a cached org and a cached cost account. If either is missing,
        // a tip is shown and the bill is not opened.
        BillShowParameter bsp = e.getParameter();
        String org = getPageCache().get("org");
        if (StringUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“核算组织”。", "CarryOverCostRuleListPlugin_0", "bd-macc-formplugin"));
            e.setCancel(true);
            return;
        }
        // The edit plugin's afterBindData reads these custom parameters to preset the header.
        bsp.setCustomParam("org", org);

        String costAccount = getPageCache().get("costaccount");
        if (StringUtils.isEmpty(costAccount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“成本账簿”。", "CarryOverCostRuleListPlugin_1", "bd-macc-formplugin"));
            e.setCancel(true);
            return;
        }
        bsp.setCustomParam("costaccount", costAccount);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);
        // Only searches that carry a "customfilter" entry are handled; the current common filter
        // then gives the changed field and its first value.
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        if (customfilter == null || customfilter.isEmpty()) {
            return;
        } else {
            Map<String, List<Object>> map = e.getCurrentCommonFilter();
            List<Object> names = map.get("FieldName");
            List<Object> vals = map.get("Value");
            if (vals == null || vals.isEmpty()) {
                return;
            }
            // An org change caches the new org, drops the stale cost account filter value and runs
            // filterContainerInit again, which rebuilds the cost account options and caches the
            // new default.
            if ("org.id".equals(String.valueOf(names.get(0)))) {
                getPageCache().put("org", String.valueOf(vals.get(0)));
                this.orgClick = true;
                ClickEventHelper.deleteCustomFilter(e, "costaccount.id");
                this.filterContainerInit(this.filterContainerInitArgs);
            }
            if ("costaccount.id".equals(String.valueOf(names.get(0)))) {
                // A chosen cost account is cached so that beforeShowBill passes it to newly opened
                // bills.
                getPageCache().put("costaccount", String.valueOf(vals.get(0)));
                this.costAccountClick = true;
            }
        }
    }
}
