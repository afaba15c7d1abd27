/*
 * Drives the profit-center mapping list page around its org.id filter. On init, except in lookup
 * mode, the org filter column is filled with permitted orgs and a default through
 * ProfitCenterMappingF7Filter, and the filter's picker gets the same org condition. Clicking new
 * is cancelled unless the org filter holds a parseable, non-zero id of an org in bos_org whose
 * orgpattern equals GROUP_ORG_PATTERN; the last two failures show a tip.
 */
package kd.bd.macc.formplugin.profitcenter.profitcentermapping;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心映射-列表插件
 */
public class ProfitCenterMappingListPlugin extends AbstractListPlugin {

    /**
     * Used only to record an org value that cannot be parsed as a number.
     */
    private final Log logger = LogFactory.getLog(ProfitCenterMappingListPlugin.class);

    /**
     * Matches the constant in ProfitCenterMappingF7Filter, so new accepts the same pattern of org
     * that the filter column offers.
     */
    private static final long GROUP_ORG_PATTERN = 7L;

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case "new":
                //校验列表的组织过滤是否设置。
                List<ControlFilter> orgFilters = this.getControlFilters().getFiltersListMap().get("org.id");
                if (orgFilters == null || orgFilters.isEmpty()) {
                    // A missing filter, filter entry or value cancels silently, without a tip.
                    evt.setCancel(true);
                    return;
                }
                ControlFilter controlFilter = orgFilters.get(0);
                if (controlFilter == null) {
                    evt.setCancel(true);
                    return;
                }
                // Only the first filter and its first value are used.
                List<Object> orgs = controlFilter.getValue();
                if (orgs == null || orgs.isEmpty()) {
                    evt.setCancel(true);
                    return;
                }
                long orgId = 0L;
                try {
                    // The value is read as a string; when parsing fails the error is logged and
                    // orgId stays 0, which leads to the cancel with a tip below.
                    orgId = Long.parseLong((String) orgs.get(0));
                } catch (NumberFormatException exception) {
                    logger.error("数字转换异常", exception);
                }

                if (orgId == 0L) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单元。", "ProfitCenterMappingListPlugin_1", "bd-macc-formplugin"));
                    return;
                }
                // The org must exist in bos_org with orgpattern equal to GROUP_ORG_PATTERN.
                boolean exists = QueryServiceHelper.exists("bos_org", new QFilter("id", "=", orgId).and("orgpattern", "=", GROUP_ORG_PATTERN).toArray());
                if (!exists) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前业务单元不是集团类型。", "ProfitCenterMappingListPlugin_0", "bd-macc-formplugin"));
                }
                break;
            default:
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "org.id":
                // The same condition that builds the combo items, so the picker offers the same
                // orgs as the column.
                args.getQfilters().add(ProfitCenterMappingF7Filter.getCreateOrgFilter(Long.valueOf(RequestContext.get().getCurrUserId())));
                break;
            default:
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //如果是选单界面，则不进行如下的操作。
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the org column keeps its setup from the page that opened it.
        if (listShowParameter.isLookUp()) {
            return;
        }
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            switch (fieldName) {
                case "org.id":
                    // Uses the login org and current user to fill the items and choose the
                    // default.
                    ProfitCenterMappingF7Filter.initOrgFilterItem(RequestContext.get().getOrgId(), RequestContext.get().getCurrUserId(), commonFilterColumn);
                    break;
                default:
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Adds nothing beyond the base search handling.
        super.filterContainerSearchClick(args);

    }
}
