/*
 * Builds the query conditions and combo items that limit which orgs and profit centers the mapping
 * edit and list pages offer. Every filter-building method here returns a filter, falling back to
 * "1 != 1", which no row satisfies, when an input is missing or a lookup returns nothing. The
 * profit center and business unit filters both drop ids already used by a mapping row whose
 * billstatus is C. initOrgFilterItem fills the list page's org filter column by chaining
 * getCreateOrgItem, which queries bos_org through getCreateOrgFilter, and getDefaultSelectOrg,
 * which picks the preselected entry.
 */
package kd.bd.macc.formplugin.profitcenter.profitcentermapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Holds only static methods and constants; it keeps no state between calls.
 */
public class ProfitCenterMappingF7Filter {

    /**
     * Compared with the orgpattern field of bos_org in getCreateOrgFilter.
     */
    private static final long GROUP_ORG_PATTERN = 7L;
    /**
     * Passed as the view to the OrgUnitServiceHelper lookups and matched against the view field of
     * bos_org_structure, so the superior, subordinate and leaf lookups all read the same
     * hierarchy.
     */
    private static final long ORG_UNIT = 15L;
    private static final String ORG_STRUCTURE = "bos_org_structure";

    /**
     * 获取利润中心字段过滤条件。
     *
     * @param createOrg 创建组织
     * @return 查询过滤条件
     */
    protected static QFilter getProfitCenterFilter(Long createOrg) {
        // Without an org no profit center can be offered.
        if (createOrg == null || createOrg.equals(0L)) {
            return QFilter.of("1 != 1");
        }
        //1.获取组织的上级组织
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(String.valueOf(ORG_UNIT), createOrg);
        // A null result is replaced by an empty list so the org itself can still be added after
        // it.
        if (superiorOrgs == null) {
            superiorOrgs = new ArrayList<>(10);
        }
        //添加自身。
        superiorOrgs.add(createOrg);
        //2.获取可用的利润中心。
        QFilter profitCenterFilter = new QFilter("createorg", "in", superiorOrgs)
                .and("status", "=", "C")
                .and("enable", "=", "1");
        // Reads profit centers created by the org or any of its superiors with status C and enable
        // 1; for an org under parent P under root G, createorg must be one of G, P or the org.
        DynamicObjectCollection enableProfitCenterCollection = QueryServiceHelper.query("bd_profitcenter", "id", profitCenterFilter.toArray());
        if (enableProfitCenterCollection == null || enableProfitCenterCollection.isEmpty()) {
            return QFilter.of("1 != 1");
        }
        // Holding the ids in a set lets the used ones be removed by value below.
        Set<Long> enableProfitCenterSet = new HashSet<>(enableProfitCenterCollection.size());
        for (DynamicObject profitCenter : enableProfitCenterCollection) {
            enableProfitCenterSet.add(profitCenter.getLong("id"));
        }
        //3.过滤掉映射表已被使用的。
        DynamicObjectCollection existsProfitCenterCollection = QueryServiceHelper.query("bd_profitcentermapping", "profitcenter", new QFilter("profitcenter", "in", enableProfitCenterSet).and("billstatus", "=", "C").toArray());
        // When no mapping with billstatus C uses any of them, every found profit center is
        // offered.
        if (existsProfitCenterCollection == null || existsProfitCenterCollection.isEmpty()) {
            return new QFilter("id", "in", enableProfitCenterSet);
        }
        // Each profit center already in a mapping with billstatus C is removed, so one profit
        // center can be mapped only once.
        for (DynamicObject profitCenter : existsProfitCenterCollection) {
            enableProfitCenterSet.remove(profitCenter.getLong("profitcenter"));
        }
        return new QFilter("id", "in", enableProfitCenterSet);
    }

    /**
     * 获取业务单元字段的过滤。
     *
     * @param createOrg 归属组织（创建组织）
     * @param user      当前用户
     * @return 查询条件。
     */
    protected static QFilter getBizOrgFilter(Long createOrg, Long user) {
        // A missing user or org yields the match-nothing filter.
        if (user == null || user.equals(0L)) {
            return QFilter.of("1 != 1");
        }
        if (createOrg == null || createOrg.equals(0L)) {
            return QFilter.of("1 != 1");
        }
        //1.获取当前用户有权限的组织。
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(user, true);
        if (userHasPermOrgs == null) {
            return QFilter.of("1 != 1");
        }
        //2.获取创建组织的所有下级组织（含自身）。
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_UNIT, Collections.singletonList(createOrg), true);
        // An empty subtree leaves nothing to offer.
        if (allSubordinateOrgs == null || allSubordinateOrgs.isEmpty()) {
            return QFilter.of("1 != 1");
        }
        //3.获取交集
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        // Without all-org permission and with no listed orgs, the user can see nothing.
        if (!userHasPermOrgs.hasAllOrgPerm() && ((hasPermOrgs == null) || hasPermOrgs.isEmpty())) {
            return QFilter.of("1 != 1");
        }
        // With all-org permission the whole subtree stays; otherwise only permitted orgs remain,
        // so subtree {A, B, C} and permission {B, C, D} leave {B, C}.
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            allSubordinateOrgs.retainAll(hasPermOrgs);
        }
        // Only leaf orgs of the ORG_UNIT view can be picked as business units.
        Set<Long> leafOrgIdSet = getLeafOrgIdSet(allSubordinateOrgs);
        if (leafOrgIdSet == null || leafOrgIdSet.isEmpty()) {
            return QFilter.of("1 != 1");
        }
        //4.过滤映射关系表已存在的业务单元。
        DynamicObjectCollection existsBizOrg = QueryServiceHelper.query("bd_profitcentermapping", "bizorg", new QFilter("bizorg", "in", leafOrgIdSet).and("billstatus", "=", "C").toArray());
        // Business units already used by a mapping with billstatus C are removed, so each unit is
        // mapped at most once.
        if (existsBizOrg != null) {
            for (DynamicObject bizOrg : existsBizOrg) {
                leafOrgIdSet.remove(bizOrg.getLong("bizorg"));
            }
        }
        // The remaining units must also be enabled and have status C.
        return new QFilter("id", "in", leafOrgIdSet).and("enable", "=", "1").and("status", "=", "C");
    }

    /**
     * 获取组织列表中的叶子组织。
     *
     * @param hasPermOrgs 组织范围。
     * @return 叶子组织id集合，没有时返回null。
     */
    protected static Set<Long> getLeafOrgIdSet(List<Long> hasPermOrgs) {
        // Returns null for null input and for no leaves found; callers treat null and empty alike.
        if (hasPermOrgs == null) {
            return null;
        }
        QFilter filter = new QFilter("isleaf", "=", true);
        filter.and("view", "=", ORG_UNIT);
        filter.and("org", "in", hasPermOrgs);
        // Loads bos_org_structure rows that are leaves in the ORG_UNIT view and point at one of
        // the given orgs.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE, "org", filter.toArray());
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return null;
        }
        Set<Long> orgIdSet = new HashSet<>(dynamicObjectMap.size());
        for (DynamicObject org : dynamicObjectMap.values()) {
            // The id of the org each structure row points to is collected, not the structure row's
            // own id.
            orgIdSet.add(org.getLong("org.id"));
        }
        return orgIdSet;
    }

    /**
     * 初始化组织字段组合过滤项。
     *
     * @param orgId             当前登录组织。
     * @param user              当前用户
     * @param commonFilterColumn 组合字段对象。
     */
    protected static void initOrgFilterItem(Long orgId, Long user, CommonFilterColumn commonFilterColumn) {
        // With no column or no combo list, the column is left as it is.
        if (commonFilterColumn == null || commonFilterColumn.getComboItems() == null) {
            return;
        }
        //1.获取创建组织组合项
        List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
        // Existing items are cleared first, so when no create org is found the column ends empty
        // with no default.
        listComboItem.clear();
        Set<ComboItem> createOrgItem = getCreateOrgItem(user);
        if (createOrgItem == null || createOrgItem.isEmpty()) {
            return;
        }
        listComboItem.addAll(createOrgItem);
        //2.获取默认选中项
        Long defaultSelectOrg = getDefaultSelectOrg(createOrgItem, orgId);
        if (defaultSelectOrg != null) {
            commonFilterColumn.setDefaultValue(String.valueOf(defaultSelectOrg));
        } else {
            // The fallback is whichever item the hash set's iterator yields first, which follows
            // no set order.
            commonFilterColumn.setDefaultValue(createOrgItem.iterator().next().getValue());
        }
    }

    /**
     * 获取默认选中的组织。
     *
     * @param createOrgItem 创建组织组合类型。
     * @param orgId         登录的组织id。
     * @return 默认选中的组织id，没有时返回null。
     */
    private static Long getDefaultSelectOrg(Set<ComboItem> createOrgItem, Long orgId) {
        // Returns null when there are no items or no login org, leaving the caller to use its
        // fallback.
        if (createOrgItem == null || createOrgItem.isEmpty()) {
            return null;
        }
        if (orgId == null) {
            return null;
        }
        Set<Long> enableOrgSet = new HashSet<>(createOrgItem.size());
        for (ComboItem comboItem : createOrgItem) {
            enableOrgSet.add(Long.valueOf(comboItem.getValue()));
        }
        // The login org itself wins when it is one of the offered orgs.
        if (enableOrgSet.contains(orgId)) {
            return orgId;
        }
        //1.获取上级组织
        List<Long> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(String.valueOf(ORG_UNIT), orgId);
        if (allSuperiorOrgs != null && !allSuperiorOrgs.isEmpty()) {
            for (Long org : allSuperiorOrgs) {
                if (enableOrgSet.contains(org)) {
                    return org;
                }
            }
        }
        //2.获取下级组织
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(String.valueOf(ORG_UNIT), Collections.singletonList(orgId), false);
        if (allSubordinateOrgs == null || allSubordinateOrgs.isEmpty()) {
            return null;
        }
        //取第一个可用的下级组织。
        for (Long org : allSubordinateOrgs) {
            if (enableOrgSet.contains(org)) {
                return org;
            }
        }
        return null;
    }

    /**
     * 获取当前用户可用的创建组织组合项。
     *
     * @param user 当前登录人。
     * @return 创建组织组合项，没有时返回null。
     */
    protected static Set<ComboItem> getCreateOrgItem(Long user) {
        // When the filter matches nothing, the empty query makes this return null.
        QFilter createOrgFilter = getCreateOrgFilter(user);
        final DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id, name", new QFilter[]{createOrgFilter});
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        // Each item carries the org id as a string value and its name as caption, which
        // getDefaultSelectOrg parses back to Long.
        Set<ComboItem> comboItems = new HashSet<>(orgs.size());
        for (DynamicObject org : orgs) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(org.getString("id"));
            comboItem.setCaption(new LocaleString(org.getString("name")));
            comboItems.add(comboItem);
        }
        return comboItems;
    }

    /**
     * 查询创建组织，利用固定组织组织类型，查询可用登录组织。
     *
     * @param user 当前用户
     * @return 创建组织过滤条件
     */
    protected static QFilter getCreateOrgFilter(Long user) {
        // A missing user yields the match-nothing filter.
        if (user == null || user.equals(0L)) {
            return QFilter.of("1 != 1");
        }
        //1.查询当前用户有权限的组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(user, false);
        if (userHasPermOrgs == null) {
            return QFilter.of("1 != 1");
        }
        // With all-org permission every enabled, status C org of pattern GROUP_ORG_PATTERN
        // qualifies; otherwise the same rule also limits ids to the permitted orgs.
        if (userHasPermOrgs.hasAllOrgPerm()) {
            return new QFilter("orgpattern", "=", GROUP_ORG_PATTERN).and("enable", "=", "1").and("status", "=", "C");
        }
        List<Long> orgList = userHasPermOrgs.getHasPermOrgs();
        return new QFilter("id", "in", orgList).and("orgpattern", "=", GROUP_ORG_PATTERN).and("enable", "=", "1").and("status", "=", "C");
    }
}
