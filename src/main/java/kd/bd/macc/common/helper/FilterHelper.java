package kd.bd.macc.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Org choices for list filters: the orgs on which the current user may view an entity.
 */
public class FilterHelper {

    /** Org unit view of the permission lookup. */
    private static final String ORG_VIEW = "15";
    /** View of the accounting duty. */
    private static final String ACCOUNTING_VIEW = "10";

    private FilterHelper() {
    }

    /**
     * The permitted orgs as combo items (caption the org name, value the id), in org number order.
     *
     * @param onlyAccountOrg true keeps only the orgs that hold the accounting duty
     */
    public static List<ComboItem> getOrgComboItems(String entityId, String appId, boolean onlyAccountOrg) {
        List<Long> orgIds = getOrgIds(entityId, appId, onlyAccountOrg);
        List<ComboItem> items = new ArrayList<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)}, "number")) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            items.add(item);
        }
        return items;
    }

    /**
     * The ids of the permitted orgs, in org number order.
     *
     * @param onlyAccountOrg true keeps only the orgs that hold the accounting duty
     */
    public static List<Long> getOrgIds(String entityId, String appId, boolean onlyAccountOrg) {
        long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, ORG_VIEW, appId, entityId,
                PermitItemEnum.ITEM_VIEW.getKey());
        QFilter filter = result.hasAllOrgPerm() ? null : new QFilter("id", "in", result.getHasPermOrgs());
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id",
                filter == null ? new QFilter[0] : new QFilter[]{filter}, "number")) {
            orgIds.add(org.getLong("id"));
        }
        return onlyAccountOrg ? OrgUnitServiceHelper.filterOrgDuty(orgIds, ACCOUNTING_VIEW) : orgIds;
    }
}
