/*
 * Drives the project accounting rule bill form. On each bind it takes a project kind passed in
 * from the list and checks the accounting org field, replacing the org with one the current user
 * may use when it is empty or no longer qualifies. Qualifying orgs come from two static helpers
 * that read the org structure in one view: leaf orgs flagged as accounting, plus non-leaf
 * accounting orgs that have no accounting direct child. The same helpers limit the org F7 lookup.
 * The project kind and exchange rate table lookups are filtered to base data for the chosen org
 * and are cancelled while no org is set. Editing one carryover mode to a value other than NOT
 * forces the other to NOT.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目核算规则单据插件
 *
 */
public class ProjectCalcRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    /**
     * 组织维度
     */
    private static final long ORG_UNIT = 15L;
    /**
     * Org structure entity whose rows link an org to its parent within a view and flag whether it
     * is a leaf; every org structure query here fixes the view to ORG_UNIT.
     */
    private static final String ORG_STRUCTURE ="bos_org_structure";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter fsp = getView().getFormShowParameter();
        // Runs on every bind, so the project kind passed in by the list replaces the value loaded
        // with the bill; without one the loaded value stays.
        String projectkindId = (String) fsp.getCustomParam("projectkind");
        if (projectkindId != null) {
            this.getModel().setValue("projectkind", projectkindId);
        }
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        //设置一个有权限的核算组织
        if (org == null || org.getLong("id") == 0) {
            this.resetOrg();
        } else {
            //判断当前的结果组织是否有变更，若有，则重置结果组织
            Set<Long> leafOrgIdSet = getLeafOrgIdSet(Collections.singletonList(org.getLong("id")));
            // The current org is kept only if the helper returns it for a one-item list, that is,
            // if it is an accounting leaf in the view or a non-leaf accounting org with no
            // accounting direct child. For example, a leaf org without the accounting flag yields
            // an empty set, so the org is reset.
            if (leafOrgIdSet == null
                || leafOrgIdSet.isEmpty()
                || !leafOrgIdSet.contains(org.getLong("id"))) {
                this.resetOrg();
            }
        }
    }

    /**
     * Clears the org first so it stays empty when no usable org is found, then writes one
     * permitted org. The org chosen is whichever id the returned map or hash set yields first, so
     * it follows no defined order.
     */
    private void resetOrg() {
        getModel().setValue("org", null);
        //设置一个有权限的核算组织
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(),true);
        if (userHasPermOrgs == null) {
            return;
        }
        List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
        // Without all-org permission and without any listed org there is nothing to choose, so the
        // org stays empty.
        if (!userHasPermOrgs.hasAllOrgPerm() && (hasPermOrgs == null || hasPermOrgs.isEmpty())) {
            return;
        }
        // Full permission with an empty or missing id list means no org limit. Any leaf in the
        // view is taken, with no accounting check and no non-leaf orgs.
        if (userHasPermOrgs.hasAllOrgPerm() && (hasPermOrgs == null || hasPermOrgs.isEmpty())) {
            QFilter filter = new QFilter("isleaf", QFilter.equals, true);
            filter.and("view", QFilter.equals, ORG_UNIT);
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE, "org",
                    filter.toArray());
            if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
                return;
            }
            Iterator iterator = dynamicObjectMap.values().iterator();
            if (iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                getModel().setValue("org", dynamicObject.getLong("org.id"));
            }
        } else {
            //有指定组织范围
            Set<Long> leafOrgIdSet = getLeafOrgIdSet(hasPermOrgs);
            if (leafOrgIdSet == null) {
                return;
            }
            // This branch is also reached when all-org permission comes with a non-empty list;
            // that list then bounds the candidates just as for a restricted user, and an empty set
            // leaves the org empty.
            Iterator iterator = leafOrgIdSet.iterator();
            if (iterator.hasNext()) {
                Long orgId = (Long)iterator.next();
                getModel().setValue("org", orgId);
            }
        }
    }


    /**
     * Routes the F7 lookups of these four fields to beforeF7Select; currency gets no extra filter
     * there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit projectKind = this.getControl("projectkind");
        projectKind.addBeforeF7SelectListener(this);


        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit currency = this.getControl("currency");
        currency.addBeforeF7SelectListener(this);

        BasedataEdit exrateTable = this.getControl("exratetable");
        exrateTable.addBeforeF7SelectListener(this);

    }


    /**
     * Stops the two carryover modes from both holding a value other than NOT once either is
     * edited. For example, setting costcarryovermode to a value other than NOT writes NOT into
     * feecarryovermode. If that write comes back through this handler, its new value is NOT, so
     * nothing further is changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        switch (name) {
            case "feecarryovermode":
                if (!"NOT".equals(newValue)) {
                    this.getModel().setValue("costcarryovermode", "NOT");
                }
                break;
            case "costcarryovermode":
                if (!"NOT".equals(newValue)) {
                    this.getModel().setValue("feecarryovermode", "NOT");
                }
                break;
            default:
        }
    }


    /**
     * Either adds filters to the list that opens for the field or cancels the lookup. Project kind
     * and exchange rate table need an org already chosen, because their base data filter is built
     * for that org's id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");

        String orgEmptyMessage = ResManager.loadKDString("请选择项目核算组织。", "ProjectCalcRuleEditPlugin_0", "bd-macc-formplugin");
        switch (name) {
            case "projectkind":
                //按项目类别范围过滤
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_projectkind", org.getLong("id")));
                }
                break;

            case "exratetable":
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_exratetable", org.getLong("id")));
                }
                break;

            case "org":
                //按权限过滤
                HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(
                    RequestContext.get().getCurrUserId(),true);

                // A missing permission result, or no permitted orgs, adds an always-false filter,
                // so the lookup opens with no rows rather than unfiltered.
                if (userHasPermOrgs == null) {
                    filters.add(QFilter.of("1 != 1"));
                    break;
                }
                List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                if (!userHasPermOrgs.hasAllOrgPerm() && (hasPermOrgs == null || hasPermOrgs.isEmpty())) {
                    filters.add(QFilter.of("1 != 1"));
                    break;
                }
                if (userHasPermOrgs.hasAllOrgPerm() && (hasPermOrgs == null || hasPermOrgs.isEmpty())) {
                    //不限组织范围
                    //获取所有叶子组织
                    QFilter filter = new QFilter("isleaf", QFilter.equals, true);
                    filter.and("view", QFilter.equals, ORG_UNIT);
                    Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE,
                        "org", filter.toArray());
                    // Leaf orgs and non-leaf accounting orgs are merged into one set, so
                    // duplicates collapse. Passing null to the helper removes its org limit, so
                    // non-leaf accounting orgs from the whole view are added.
                    Set<Long> orgIdSet = new HashSet<Long>();
                    if (dynamicObjectMap != null && !dynamicObjectMap.isEmpty()) {
                        DynamicObject obj = null;
                        for (Iterator iterator = dynamicObjectMap.values().iterator(); iterator.hasNext();) {
                            obj = (DynamicObject)iterator.next();
                            orgIdSet.add(obj.getLong("org.id"));
                        }
                    }
                    //获取没有会计子组织的会计组织
                    orgIdSet.addAll(getAccountingOrgWithoutAccountingChildren(null));
                    // An empty union falls back to the always-false filter, so the lookup shows no
                    // org.
                    if (orgIdSet.isEmpty()) {
                        filters.add(QFilter.of("1 != 1"));
                    } else {
                        filters.add(new QFilter("id", QFilter.in, orgIdSet));
                    }
                    break;
                }
                //有指定组织范围
                filters.add(new QFilter("id", QFilter.in, getLeafOrgIdSet(hasPermOrgs)));
                break;

            case "currency":
                break;

            default:
                break;
        }
    }

    /**
     * Returns the orgs among hasPermOrgs that a rule may use: leaf orgs of the view that carry the
     * accounting flag, plus the helper's result for the same list. Null input gives an empty set.
     * For example, take [A, C, D], where C is an accounting leaf, D is a leaf without the flag,
     * and A is a non-leaf accounting org whose direct children are not accounting. The result is
     * {C, A}.
     */
    protected static Set<Long> getLeafOrgIdSet(List<Long> hasPermOrgs) {
        if (hasPermOrgs == null) {
            return Collections.emptySet();
        }
        QFilter filter = new QFilter("isleaf", QFilter.equals, true);
        filter.and("view", QFilter.equals, ORG_UNIT);
        filter.and("org", QFilter.in, hasPermOrgs);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE, "org",
            filter.toArray());
        // With no leaf here, or no accounting leaf below, only the non-leaf step applies.
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return getAccountingOrgWithoutAccountingChildren(hasPermOrgs);
        }
        Set<Long> orgIdSet = new HashSet<Long>(dynamicObjectMap.size());
        DynamicObject org = null;
        for (Iterator iterator = dynamicObjectMap.values().iterator(); iterator.hasNext();) {
            org = (DynamicObject)iterator.next();
            orgIdSet.add(org.getLong("org.id"));
        }
        // This second query keeps only the leaves whose own org record has the accounting flag.
        dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter("id", QFilter.in, orgIdSet)
            .and("fisaccounting", QFilter.equals, Boolean.TRUE).toArray());
        if (dynamicObjectMap == null || dynamicObjectMap.isEmpty()) {
            return getAccountingOrgWithoutAccountingChildren(hasPermOrgs);
        }
        orgIdSet = new HashSet<Long>(dynamicObjectMap.size());
        for (Iterator iterator = dynamicObjectMap.values().iterator(); iterator.hasNext();) {
            org = (DynamicObject)iterator.next();
            orgIdSet.add(org.getLong("id"));
        }
        orgIdSet.addAll(getAccountingOrgWithoutAccountingChildren(hasPermOrgs));
        return orgIdSet;
    }

    /**
     * Passing null searches every non-leaf org in the view instead of a given list. Only direct
     * children, found through their parent link, are checked; deeper levels are not. For example,
     * candidates {P, Q}, where P has an accounting child X and Q has only a plain child Y, give
     * {Q}.
     */
    protected static Set<Long> getAccountingOrgWithoutAccountingChildren(List<Long> permOrgIds) {
        //获取下级组织中没有会计组织的非叶子会计组织
        //1.获取非叶子组织
        QFilter nonLeafFilter = new QFilter("isleaf", QFilter.equals, false);
        nonLeafFilter.and("view", QFilter.equals, ORG_UNIT);
        if (permOrgIds != null) {
            nonLeafFilter.and("org", QFilter.in, permOrgIds);
        }
        Map<Object, DynamicObject> nonLeafMap = BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE, "org",
            nonLeafFilter.toArray());
        if (nonLeafMap == null || nonLeafMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> nonLeafOrgIds = new HashSet<Long>(nonLeafMap.size());
        DynamicObject obj = null;
        for (Iterator iterator = nonLeafMap.values().iterator(); iterator.hasNext();) {
            obj = (DynamicObject)iterator.next();
            nonLeafOrgIds.add(obj.getLong("org.id"));
        }
        //2.检查是否有会计组织
        Map<Object, DynamicObject> accountingMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
            new QFilter("id", QFilter.in, nonLeafOrgIds).and("fisaccounting", QFilter.equals, Boolean.TRUE)
                .toArray());
        if (accountingMap == null || accountingMap.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> candidateOrgIds = new HashSet<Long>(accountingMap.size());
        for (Iterator iterator = accountingMap.values().iterator(); iterator.hasNext();) {
            obj = (DynamicObject)iterator.next();
            candidateOrgIds.add(obj.getLong("id"));
        }
        //3.检查会计组织对应的下级组织是否有会计组织
        QFilter childStructFilter = new QFilter("view", QFilter.equals, ORG_UNIT);
        childStructFilter.and("parent", QFilter.in, candidateOrgIds);
        DynamicObjectCollection childStructColl = QueryServiceHelper.query(ORG_STRUCTURE, "org,parent",
            new QFilter[] {childStructFilter});
        // When no candidate has any child row, nothing below them can be accounting, so every
        // candidate is returned.
        if (childStructColl == null || childStructColl.isEmpty()) {
            return candidateOrgIds;
        }
        Set<Long> childOrgIds = new HashSet<Long>();
        // Child rows are grouped by parent, so each candidate can be dropped as soon as one of its
        // children proves to be accounting.
        Map<Long, Set<Long>> parentToChildren = new HashMap<Long, Set<Long>>(childStructColl.size());
        long childOrgId = 0L;
        long parentOrgId = 0L;
        for (Iterator iterator = childStructColl.iterator(); iterator.hasNext();) {
            obj = (DynamicObject)iterator.next();
            childOrgId = obj.getLong("org");
            parentOrgId = obj.getLong("parent");
            childOrgIds.add(childOrgId);
            parentToChildren.computeIfAbsent(parentOrgId, k -> new HashSet<Long>()).add(childOrgId);
        }
        Map<Object, DynamicObject> childAccountingMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
            new QFilter("id", QFilter.in, childOrgIds).and("fisaccounting", QFilter.equals, Boolean.TRUE)
                .toArray());
        Set<Long> accountingChildIds = new HashSet<Long>();
        if (childAccountingMap != null && !childAccountingMap.isEmpty()) {
            for (Iterator iterator = childAccountingMap.values().iterator(); iterator.hasNext();) {
                obj = (DynamicObject)iterator.next();
                accountingChildIds.add(obj.getLong("id"));
            }
        }
        // Starts from all candidates and removes parents. A candidate with no child rows never
        // appears as a key, so it stays.
        Set<Long> result = new HashSet<Long>(candidateOrgIds);
        Set<Long> children = null;
        for (Map.Entry<Long, Set<Long>> entry : parentToChildren.entrySet()) {
            children = entry.getValue();
            for (Long childId : children) {
                if (accountingChildIds.contains(childId)) {
                    result.remove(entry.getKey());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 基础资料非空控制
     */
    private boolean isNotEmpty(DynamicObject dynamicObject, String message, BeforeF7SelectEvent beforeF7SelectEvent) {
        // An id of 0 counts as empty, like null. The tip is shown and the event cancelled, so the
        // lookup never opens without an org.
        if (dynamicObject == null || dynamicObject.getLong("id") == 0) {
            this.getView().showTipNotification(message);
            beforeF7SelectEvent.setCancel(true);
            return false;
        }

        return true;
    }


}
