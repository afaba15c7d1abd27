/*
 * Narrows which profit centers the base-data pickers offer. The narrowing applies only to fuzzy
 * search, F7 and tree sources, and any other or null source keeps the inherited filter. It always
 * restricts to status "C". When the list has a use org, it also limits the creating org to the use
 * orgs plus every superior org returned by OrgUnitServiceHelper.
 */
package kd.bd.macc.formplugin.profitcenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 利润中心 基础资料控制类
 */
public class ProfitCenterController extends AbstractBasedataController {
    private static Log logger = LogFactory.getLog(ProfitCenterController.class);

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        BasedataControllerSourceEnum sourceEnum = event.getSourceEnum();
        if (sourceEnum == null) {
            return;
        }

        if (!BasedataControllerSourceEnum.FUZZY.equals(sourceEnum)
                && !BasedataControllerSourceEnum.F7.equals(sourceEnum)
                && !BasedataControllerSourceEnum.TREE.equals(sourceEnum)) {
            return;
        }
        ListShowParameter listShowParameter = event.getListShowParameter();
        List<Long> useOrgIds = listShowParameter.getUseOrgIds();
        long useOrgId = listShowParameter.getUseOrgId();
        // With neither a use org list nor a single use org, only the status filter is added, so
        // profit centers of every creating org are offered.
        if ((useOrgIds == null || useOrgIds.isEmpty()) && useOrgId == 0L) {
            // 未获取到主业务组织
            logger.info("未获取到主业务组织");
            event.addQFilter(new QFilter("status", "=", "C"));
            return;
        }
        // 取数范围：使用组织及其所有上级组织创建的已审核利润中心
        // A copy, so the show parameter's own list is left as it was.
        useOrgIds = useOrgIds == null ? new ArrayList<>(1) : new ArrayList<>(useOrgIds);
        useOrgIds.add(useOrgId);
        // The service returns the superiors of each use org keyed by that org, and all lists are
        // appended. For example, use org 100 with superiors 10 and 1 gives createorg in (100, 10,
        // 1).
        Map<Long, List<Long>> allSuperiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("15", useOrgIds);
        // A null result is treated as "no superiors", leaving only the use orgs themselves in the
        // filter.
        if (allSuperiorOrgs == null) {
            allSuperiorOrgs = new HashMap<>(0);
        }
        Collection<List<Long>> superiorOrgIdLists = allSuperiorOrgs.values();
        for (List<Long> superiorOrgIds : superiorOrgIdLists) {
            useOrgIds.addAll(superiorOrgIds);
        }
        event.addQFilter(new QFilter("createorg", "in", useOrgIds).and("status", "=", "C"));
    }
}
