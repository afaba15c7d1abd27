/*
 * Runs the edit form for a project cost carry-over rule. When data is bound, it fills the header
 * org and cost account from the list's custom parameters or the bill itself, then sets column
 * visibility, per-row field enabling and whether the task is required. The lookups for source and
 * target project and task, account view and asset are narrowed by the header org, and each is
 * cancelled with a tip when no org is set. propertyChanged keeps project and task consistent in
 * both directions: picking a project clears its task, while picking a task writes back its
 * project, with projectChanged stopping that write from clearing the task again.
 */
package kd.bd.macc.formplugin.projectcost.rule;

import java.util.EventObject;
import java.util.List;

import kd.bd.macc.common.helper.CostAccountHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 结转规则-编辑页
 */
public class CarryOverCostRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private final Log logger = LogFactory.getLog(CarryOverCostRuleEditPlugin.class);

    /**
     * 项目、项目任务 F7 中排除的项目状态
     */
    private static final long[] FORBID_PROJECT_STATUS = {
            696208189016036352L,
            696208443861947392L};


    /**
     * Set just before the plugin itself writes project or targetproject from a chosen task, so
     * that the propertyChanged call for that write skips clearing the task. One flag serves both
     * fields; it is reset when read, and after the write in case the project did not change.
     */
    private boolean projectChanged = false;

    @Override
    public void afterBindData(EventObject e) {
        // The "org" and "costaccount" parameters are the ones the list plugin's beforeShowBill
        // puts on the bill show parameter. When no org arrives, an org already on the bill is used
        // instead.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String orgId = (String) fsp.getCustomParam("org");
        String costaccountId = (String) fsp.getCustomParam("costaccount");
        // 从列表页的过滤栏获取核算组织或者成本账簿
        if (StringUtils.isEmpty(orgId)) {
            DynamicObject org = model.getDataEntity().getDynamicObject("org");
            // An org whose id is 0 counts as no org, so orgId stays empty and no cost account is
            // looked up.
            if (org != null && org.getLong("id") != 0L) {
                orgId = org.getString("id");
            }
        } else {
            model.setValue("org", orgId);
        }

        // A passed cost account always wins. Only without one is an account looked up for the org,
        // which is why the org must be resolved first.
        if (!StringUtils.isEmpty(costaccountId)) {
            model.setValue("costaccount", costaccountId);
        } else if (!StringUtils.isEmpty(orgId)) {
            // 自动设置成本账簿
            Long costAccountId = CostAccountHelper.getOneCostAccountByOrg(Long.valueOf(orgId),
                    this.getView().getFormShowParameter().getAppId());
            this.getModel().setValue("costaccount", costAccountId);
            this.getView().updateView("costaccount");
        }
        // These refreshes run after the org and account are set so that a loaded bill shows the
        // right columns, enabled cells and task requirement. updateCarryMode also zeroes the
        // hidden amount column in every row.
        updateCarryMode();
        updateCarrtType();
        updateWbs();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A row added by "newentry" needs its target fields enabled or disabled for its carry
        // type, so every row is re-evaluated.
        if ("newentry".equals(operateKey)) {
            updateCarrtType();
        }

    }

    /**
     * Marks the header task as required only when at least one bd_wbs row refers to the current
     * project. The project value may be a DynamicObject or a bare Long; any other value, including
     * null, leaves the id at 0.
     */
    private void updateWbs() {
        final Object project = this.getModel().getValue("project");
        long projectId = 0;
        if (project instanceof DynamicObject) {
            projectId = ((DynamicObject) project).getLong("id");
        } else if (project instanceof Long) {
            projectId = (Long) project;
        }
        boolean exists = QueryServiceHelper.exists("bd_wbs", new QFilter("project", "=", projectId).toArray());
        BasedataEdit wbs = this.getControl("wbs");
        wbs.setMustInput(exists);
    }

    // 注册字段监听
    @Override
    public void registerListener(EventObject e) {
        // One listener instance serves all six lookups; beforeF7Select tells them apart by
        // property name.
        super.registerListener(e);
        // 结转的项目
        BasedataEdit project = this.getControl("project");
        project.addBeforeF7SelectListener(this);

        // 结转的项目任务
        BasedataEdit wbs = this.getControl("wbs");
        wbs.addBeforeF7SelectListener(this);

        // 结转到的项目
        BasedataEdit targetProject = this.getControl("targetproject");
        targetProject.addBeforeF7SelectListener(this);

        // 结转到的项目任务
        BasedataEdit targetWbs = this.getControl("targetwbs");
        targetWbs.addBeforeF7SelectListener(this);

        BasedataEdit accountView = this.getControl("accountview");
        accountView.addBeforeF7SelectListener(this);

        BasedataEdit asset = this.getControl("asset");
        asset.addBeforeF7SelectListener(this);
    }

    // F7 过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The filters list is changed in place, so each QFilter added below narrows the list the
        // lookup opens.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> filters = formShowParameter.getListFilterParameter().getQFilters();
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        String orgEmptyMessage = ResManager.loadKDString("请选择核算组织。", "CarryOverCostRuleEditPlugin_0", "bd-macc-formplugin");
        String projectEmptyMessage = ResManager.loadKDString("请选择项目。", "CarryOverCostRuleEditPlugin_1", "bd-macc-formplugin");
        switch (name) {
            //结转的项目核算组织过滤
            // 结转到的项目核算组织过滤
            case "project":
            case "targetproject":
                // isNotEmpty cancels the lookup and shows the tip when no org is set, so
                // org.getLong is only reached with a real org.
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_project", org.getLong("id")));
                    // Projects in either of the two FORBID_PROJECT_STATUS states are never offered
                    // for source or target.
                    filters.add(new QFilter("prostatus", "not in", FORBID_PROJECT_STATUS));
                }
                break;
            //结转的项目任务核算组织、项目过滤
            case "wbs":
                // Unlike targetwbs, the source project is a header field, so it is read without a
                // row index.
                DynamicObject project = getModel().getDataEntity().getDynamicObject("project");
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_wbs", org.getLong("id")));
                    // Tasks of forbidden-status projects are left out; a chosen source project
                    // limits the tasks to its own.
                    filters.add(new QFilter("prostatus", "not in", FORBID_PROJECT_STATUS));
                    if (project != null && project.getLong("id") != 0L) {
                        filters.add(new QFilter("project", "=", project.getLong("id")));
                    }
                }
                break;
            // 结转到的项目任务过滤
            case "targetwbs":
                // The target project is an entry field, so it is read from the same row the lookup
                // was opened on.
                DynamicObject targetProject = (DynamicObject) getModel().getValue("targetproject", beforeF7SelectEvent.getRow());
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_wbs", org.getLong("id")));
                    // Target tasks get no project-status filter, only the org filter and, when the
                    // row has a target project, that project.
                    if (targetProject != null && targetProject.getLong("id") != 0L) {
                        filters.add(new QFilter("project", "=", targetProject.getLong("id")));
                    }
                }
                break;
            case "accountview":
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org.getLong("id")));
                }
                break;
            // Assets are filtered by plain org equality rather than the base-data sharing filter,
            // and the lookup caption is replaced.
            case "asset":
                if (isNotEmpty(org, orgEmptyMessage, beforeF7SelectEvent)) {
                    ListShowParameter listParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    listParam.setCaption(ResManager.loadKDString("资产卡片", "CarryOverCostRuleEditPlugin_2", "bd-macc-formplugin"));
                    filters.add(new QFilter("org", "=", org.getLong("id")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for a non-null object with a non-zero id. Otherwise it shows the message
     * and cancels the lookup as side effects.
     */
    private boolean isNotEmpty(DynamicObject dynamicObject, String message, BeforeF7SelectEvent beforeF7SelectEvent) {
        if (dynamicObject == null || dynamicObject.getLong("id") == 0L) {
            getView().showTipNotification(message);
            beforeF7SelectEvent.setCancel(true);
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is used. rowIndex is meaningful for entry fields such as
        // targetproject and carrytype.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            // 结转的项目
            case "project":
                // Example: the user picks task T of project P. The wbs case sets the flag and
                // writes P, so this call sees the flag, resets it and keeps T instead of clearing
                // it.
                if (projectChanged) {
                    projectChanged = false;
                    break;
                }
                // A cleared project leaves the task required. A chosen project makes it required
                // only if some task refers to it.
                boolean wbsMustInput = true;
                if (newValue != null) {
                    if (newValue instanceof DynamicObject) {
                        wbsMustInput = QueryServiceHelper.exists("bd_wbs", new QFilter("project", "=", ((DynamicObject) newValue).getPkValue()).toArray());
                    } else if (newValue instanceof Long) {
                        wbsMustInput = QueryServiceHelper.exists("bd_wbs", new QFilter("project", "=", newValue).toArray());
                    }
                }
                BasedataEdit wbs = this.getControl("wbs");
                wbs.setMustInput(wbsMustInput);

                // Clearing the task triggers the wbs case with a null value, which does nothing,
                // so there is no loop.
                this.getModel().setValue("wbs", null);
                this.getView().updateView("wbs");
                this.getView().updateView("wbs" + "name");
                break;
            // 结转到的项目
            case "targetproject":
                if (projectChanged) {
                    projectChanged = false;
                    break;
                }
                // Only the target task in the same row is cleared, because other rows have their
                // own target project.
                this.getModel().setValue("targetwbs", null, rowIndex);
                this.getView().updateView("targetwbs", rowIndex);
                this.getView().updateView("targetwbs" + "name", rowIndex);
                break;
            // 当结转的项目任务不为空时，结转的项目随之更新
            case "wbs":
                if (newValue != null) {
                    // The task's own project reference becomes the source project. The flag
                    // brackets the write so the project case leaves the task in place.
                    DynamicObject project = ((DynamicObject) newValue).getDynamicObject("project");
                    projectChanged = true;
                    this.getModel().setValue("project", project);
                    projectChanged = false;
                }
                break;
            // 当结转到的项目任务不为空时，结转到的项目随之更新
            case "targetwbs":
                if (newValue != null) {
                    DynamicObject project = ((DynamicObject) newValue).getDynamicObject("project");
                    projectChanged = true;
                    this.getModel().setValue("targetproject", project, rowIndex);
                    projectChanged = false;
                }
                break;
            // 结转方式改变时，更新界面显示
            case "carrymode":
                updateCarryMode();
                break;
            case "carrytype":
                // Only the row whose carry type changed is re-evaluated.
                this.updateCarrtType(this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(rowIndex), rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 更新结转比例值与结转金额值的显隐
     */
    private void updateCarryMode() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        String carryMode = bill.getString("carrymode");
        // Only "WEIGHT" selects the amount column. Any other mode, including none, shows the rate
        // column.
        boolean rate = !"WEIGHT".equals(carryMode);

        this.getView().setVisible(rate, new String[]{"carryrate"});
        this.getView().setVisible(!rate, new String[]{"carryvalue"});
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
        // Switching mode zeroes the hidden column in every row, so values entered under the other
        // mode are lost.
        for (int i = 0; i < collection.size(); i++) {
            if (rate) {
                this.getModel().setValue("carryvalue", 0, i);
            } else {
                this.getModel().setValue("carryrate", 0, i);
            }
        }
    }

    /**
     * 按结转类型更新结转到的字段的可编辑性，并清空不适用的字段
     */
    private void updateCarrtType() {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Applies the single-row update to each row in order, using its index for the view calls.
        for (int i = 0; i < collection.size(); i++) {
            updateCarrtType(collection.get(i), i);
        }
    }

    private void updateCarrtType(DynamicObject dynamicObject, int index) {
        String carryType = dynamicObject.getString("carrytype");
        // Rows with no carry type, and rows with an unrecognised type (the default branch), keep
        // their current enabling and values.
        if(carryType == null) {
            return;
        }
        switch (carryType) {
            // Each known type enables one target group and empties the fields of the other groups.
            // Clearing targetproject triggers the targetproject case, which also clears that row's
            // targetwbs.
            case "WBS":
                this.getView().setEnable(true, index, new String[]{"targetproject", "targetwbs"});
                this.getView().setEnable(false, index, new String[]{"accountview", "asset"});
                this.getModel().setValue("accountview", null, index);
                this.getModel().setValue("asset", null, index);
                break;
            case "ASSETCATEGORY":
                this.getView().setEnable(true, index, new String[]{"asset"});
                this.getView().setEnable(false, index, new String[]{"targetproject", "targetwbs", "accountview"});
                this.getModel().setValue("accountview", null, index);
                this.getModel().setValue("targetproject", null, index);
                this.getModel().setValue("targetwbs", null, index);
                break;
            case "ACCOUNTVIEW":
                this.getView().setEnable(true, index, new String[]{"accountview"});
                this.getView().setEnable(false, index, new String[]{"targetproject", "targetwbs", "asset"});
                this.getModel().setValue("asset", null, index);
                this.getModel().setValue("targetproject", null, index);
                this.getModel().setValue("targetwbs", null, index);
                break;
            default:
                break;
        }
    }
}
