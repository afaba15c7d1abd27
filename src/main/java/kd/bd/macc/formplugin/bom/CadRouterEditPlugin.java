/*
 * Customises the process-route edit form for CAD routings. It narrows the F7 lookups for creation
 * org, manufacturing org and material according to the values already chosen on the form. When the
 * form is opened from a parent page, it takes the manufacturing org from that page's cache. It
 * recomputes keycol before save or submit, clears production org on newly added process and job
 * rows, and keeps the process row's workstation and the job row's workstation1 in step.
 * beforeF7Select only fires for the controls that registerListener has attached this plugin to.
 */
package kd.bd.macc.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bd.mpdm.formplugin.routebasedata.ProcessRouteEdit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 *  @Description: CAD路线
 */
public class CadRouterEditPlugin extends ProcessRouteEdit {

    /**
     * One key serves as the model property, the control key and the page-cache key read from the
     * parent view.
     */
    private static final String EXTEND_KEY_MANUORG = "manuorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations beforeF7Select would not run for the three fields, and their
        // lookups would stay unfiltered.
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);

        BasedataEdit manuorgControl = this.getControl(EXTEND_KEY_MANUORG);
        manuorgControl.addBeforeF7SelectListener(this);

        BasedataEdit createorgControl = this.getControl("createorg");
        createorgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // The cast assumes each of these F7s opens a list form; qFilters is the list's own filter
        // collection, so items added below take effect when the lookup opens.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        String propertyName = property.getName();
        switch (propertyName) {
            case "createorg":
                // Allowed IDs are merged from three sources: the manufacturing org itself if it
                // holds duty "10", the company returned by OrgHelper, and the orgs from
                // getFromOrgs. When no manufacturing org is chosen, no filter is added. The same
                // ID may appear more than once, which the "in" filter tolerates.
                DynamicObject manuorg = (DynamicObject) this.getModel().getValue(EXTEND_KEY_MANUORG);
                //过滤创建组织
                if (manuorg != null) {
                    List<Long> orgIdList = new ArrayList<>();
                    // filterOrgDuty is given a single ID, so the result holds at most that
                    // manufacturing org's ID.
                    List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) manuorg.getPkValue()), "10");
                    if (!CollectionUtils.isEmpty(useProOrg)) {
                        orgIdList.addAll(useProOrg);
                    }
                    //核算组织
                    Map<String, Long> calOrgMap = OrgHelper.getCompanyByOrgAndCorporation((Long)manuorg.getPkValue());
                    // The map must be non-null for isEmpty; only its "id" entry is used.
                    if (!calOrgMap.isEmpty()){
                        if (calOrgMap.get("id")!= null){
                            orgIdList.add(calOrgMap.get("id"));
                        }
                    }
                    List<Long> productOrgs = OrgUnitServiceHelper.getFromOrgs("04", (Long) manuorg.getPkValue(), "10");
                    if (!CollectionUtils.isEmpty(productOrgs)) {
                        orgIdList.addAll(productOrgs);
                    }
                    qFilters.add(new QFilter("id", "in", orgIdList));
                }
                break;
            case EXTEND_KEY_MANUORG:
                //过滤生产组织
                DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                if (createorg != null) {
                    List<Long> orgIdList = new ArrayList<>();
                    List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) createorg.getPkValue()), "04");
                    if (!CollectionUtils.isEmpty(useProOrg)) {
                        orgIdList.addAll(useProOrg);
                    }
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long) createorg.getPkValue(), false);
                    if (!CollectionUtils.isEmpty(productOrgs)) {
                        orgIdList.addAll(productOrgs);
                    }
                    qFilters.add(new QFilter("id", "in", orgIdList));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadRouterEditPlugin_0", "bd-macc-formplugin", new Object[0]));
                    // Cancelling stops the lookup from opening at all, rather than showing an
                    // unfiltered list.
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                break;
            case "material":
                //过滤物料
                DynamicObject createOrgObj = this.getModel().getDataEntity().getDynamicObject("createorg");
                if (createOrgObj == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "CadRouterEditPlugin_0", "bd-macc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The material list gets this custom flag, then the creation org's base-data
                // visibility filter, with rows whose configproperties is "2" excluded.
                param.setCustomParam("isShowAllNoOrg", "true");
                QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", createOrgObj.getLong("id"));
                materialFilter.and(new QFilter("configproperties", "!=", "2"));
                qFilters.add(materialFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind, so wbs stays hidden even when super shows it.
        this.getView().setVisible(false, "wbs");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeArr = e.getChangeSet();
        switch (name) {
            case "workstation1":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    // row3 holds the process-entry row that this job row belongs to. For example,
                    // changing workstation1 on job row 2, whose row3 is 0, writes the new value
                    // into workstation on process row 0. row3 must be non-null, because the value
                    // is unboxed.
                    int row = (Integer) this.getModel().getValue("row3", changedata.getRowIndex());
                    // A row3 of -1 means the row has no link; later changes in the set still run.
                    if (row == -1) {
                        continue;
                    }
                    this.getModel().setValue("workstation", changedata.getNewValue(), row);
                }
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取传入的生产组织
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView != null) {
            String manuorg = parentView.getPageCache().get(EXTEND_KEY_MANUORG);
            if (!StringUtils.isEmpty(manuorg)) {
                // The cached value must be a numeric ID string, because Long.valueOf parses it.
                // The field is then locked so that the inherited org cannot be changed.
                this.getModel().setValue(EXTEND_KEY_MANUORG, Long.valueOf(manuorg));
                this.getView().setEnable(false, EXTEND_KEY_MANUORG);
            }
        }
        // Runs last, so visibility reflects the creation org as it stands after super and the
        // assignment above.
        changManuorgStatus();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //状态不为A时关闭不检查数据变更
        String status = (String) getModel().getValue("status");
        // Any status other than "A", including null, closes without the unsaved-changes prompt.
        if (!"A".equals(status)) {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // keycol is rebuilt on every save or submit from the material's masterid and the
            // auxproperty ID. For example, material masterid 100 with no aux property gives the
            // map {material=100, auxproperty=null}.
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", dataEntity.get("auxproperty.id"));
            this.getModel().setValue("keycol", CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult opResult = args.getOperationResult();
        if (opResult != null && opResult.isSuccess()) {

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("relentryentity".equals(entityName)) {
            //路线关联不处理
        } else if ("processentry".equals(entityName)) {
            //工序路线
            if (this.getPageCache().get("isbatchAdd") != null && "1".equals(this.getPageCache().get("isbatchAdd"))) {
                return;
            }
            // Only the first of the added rows is handled, even if several are added at once.
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int index = rowDataEntity.getRowIndex();
            //如果是新增的工序将生产组织设为空
            model.setValue("productionorg", null, index);

            //工序作业更新
            int jobRowCount = model.getEntryRowCount("processentry1");
            // The count minus one exceeds -1 only when the job entry has at least one row: with 3
            // job rows, row 2 is cleared, and with 0 nothing happens.
            if ((jobRowCount - 1) > -1) {
                //工序作业最新行生产组织置空
                model.setValue("productionorg3", null, (jobRowCount - 1));
            }
        } else if ("processentry1".equals(entityName)) {
            //工序作业
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            // Only a new job row with an empty operationno3 triggers the clearing below.
            Object operationno3 = this.getModel().getValue("operationno3", rowDataEntity.getRowIndex());
            if (operationno3 == null || "".equals(operationno3.toString())) {
                int cellRow = model.getEntryRowCount("processentry1");
                for (int i = 0; i < cellRow; i++) {
                    // Each job row whose row3 is -1, meaning it has no linked process row, leads
                    // to a clear. The row cleared comes from the entryentity grid's first selected
                    // row, not from i, so a selection must exist.
                    if (((Integer) model.getValue("row3", i)).intValue() != -1) {
                        continue;
                    }
                    @SuppressWarnings("resource")
                    EntryGrid entryGrid = (EntryGrid) view.getControl("entryentity");
                    int row = entryGrid.getSelectRows()[0];
                    model.setValue("productionorg", null, row);
                }
            }
        }
    }

    /**
     * The manufacturing org is shown only when a creation org is set and OrgHelper reports
     * multi-factory enabled for it; in every other case it is hidden.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("createorg");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, EXTEND_KEY_MANUORG);
        } else {
            this.getView().setVisible(false, EXTEND_KEY_MANUORG);
        }
    }

    @Override
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {
        // This is the reverse of the workstation1 branch in propertyChanged. Process row i
        // supplies the workstation, and its primary key is written into workstation1 at target row
        // "row" of the setter, or null if no workstation is set.
        IDataModel model = this.getModel();
        if (model.getValue("workstation", i) != null) {
            vs.set("workstation1", ((DynamicObject) model.getValue("workstation", i)).getPkValue(), row);
        } else {
            vs.set("workstation1", null, row);
        }
    }
}
