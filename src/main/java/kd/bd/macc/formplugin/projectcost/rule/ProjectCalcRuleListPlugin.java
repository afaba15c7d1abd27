/*
 * Serves the project accounting rule list. The common filter's project kind column gets, as its
 * choices, the kinds visible through the user's org permission, and the chosen kind is kept in the
 * page cache under projectkind. A search on a kind stores that kind and sets the click flag, so
 * the next filter init keeps it as the default instead of the first choice. When a bill is opened
 * from the list, the cached kind is passed as a custom parameter, which the bill form reads when
 * it binds.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目核算规则列表插件
 *
 */
public class ProjectCalcRuleListPlugin extends AbstractListPlugin {

    private FilterContainerInitArgs filterContainerInitArgs = null;
    /**
     * Set by a search on project kind and cleared by the next filter init, which then takes its
     * default from the cache.
     */
    private volatile boolean click = false;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        this.filterContainerInitArgs = args;

        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // In lookup mode the filter columns are left unchanged, and the cache is not written.
        if (listShowParameter.isLookUp()) {
            return;
        }

        List<FilterColumn> commonFilterColumns =
                args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (!fieldName.startsWith("projectkind.")) {
                continue;
            }

            List<ComboItem> comboItems = getProjectKindComboItems();
            String projectkind = null;
            if (click) {
                projectkind = getPageCache().get("projectkind");
                click = false;
            }
            commonFilterColumn.setComboItems(comboItems);
            // After a search the cached kind stays the default; otherwise the first item is used,
            // and with no items both the default and the cache hold null. For example, with items
            // [k1, k2] and a search on k2 the default is k2, while a plain init gives k1.
            projectkind = (projectkind == null && comboItems != null && !comboItems.isEmpty()) ? comboItems.get(0).getValue()
                : projectkind;
            commonFilterColumn.setDefaultValues(new Object[] {projectkind});
            getPageCache().put("projectkind", projectkind);
        }
    }

    /**
     * Returns an empty list when there is no permission result, or when the user has neither
     * all-org permission nor listed orgs. All-org permission lists every project kind even when a
     * list is also present; otherwise kinds pass through the base data filter for the listed orgs.
     * Each item shows the name and carries the id as a string.
     */
    private List<ComboItem> getProjectKindComboItems() {
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(
            RequestContext.get().getCurrUserId(),true);
        // Always-true starting filter; the restricted branch adds its base data filter to it.
        QFilter filter = QFilter.of("1 == 1");
        if (userHasPermOrgs == null) {
            return Collections.emptyList();
        }
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        if (!userHasPermOrgs.hasAllOrgPerm() && (hasPermOrgs == null || hasPermOrgs.isEmpty())) {
            return Collections.emptyList();
        }

        DynamicObjectCollection enableProjectKindCollection = null;
        if (userHasPermOrgs.hasAllOrgPerm()) {
            // 不限组织范围
            enableProjectKindCollection = QueryServiceHelper.query("bd_projectkind", "id, number, name",
                filter.toArray());
        } else {
            // 指定组织范围
            enableProjectKindCollection = QueryServiceHelper.query("bd_projectkind", "id, number, name",
                filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_projectkind", hasPermOrgs, true)).toArray());
        }

        List<ComboItem> comboItems = new ArrayList<>(enableProjectKindCollection.size());
        for (DynamicObject projectKind : enableProjectKindCollection) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(projectKind.getString("name")));
            comboItem.setValue(projectKind.getString("id"));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * Appends the common filter to the custom conditions and scans each of them. A condition whose
     * first field name is projectkind.id and that has a value stores its first value in the cache
     * and sets click. If several conditions match, the last one wins.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) {
        super.filterContainerSearchClick(e);

        Map<String, List<Map<String, List<Object>>>> filterValues =
                e.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
        // A search without custom filter conditions still reads the common filter below.
        if (customfilter == null) {
            customfilter = new ArrayList<>();
        }
        customfilter.add(e.getCurrentCommonFilter());
        Map<String, List<Object>> map = null;
        List<Object> names = null;
        List<Object> vals = null;
        for (int i = 0; i < customfilter.size(); i++) {
            map = customfilter.get(i);
            names = map.get("FieldName");
            vals = map.get("Value");
            if (vals == null || vals.isEmpty()) {
                continue;
            }
            if ("projectkind.id".equals(String.valueOf(names.get(0)))) {
                this.getPageCache().put("projectkind", String.valueOf(vals.get(0)));
                click = true;
            }
        }
    }

    /**
     * The bill form's afterBindData uses this parameter as the project kind when it is present, so
     * a rule opened from the list takes the kind selected there.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        bsp.setCustomParam("projectkind", this.getPageCache().get("projectkind"));
    }



}
