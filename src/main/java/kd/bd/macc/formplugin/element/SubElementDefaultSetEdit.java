/*
 * Backs a form that edits, per cost element type, which sub-element is the default, either for one
 * use org or as a general setting stored under org id 0. Binding and every use-org change rebuild
 * a fixed five-row grid from stored cad_subelementdef records, with org rows taking precedence
 * over general ones. Editing a row's sub-element sets its "update" flag. On OK, only flagged rows
 * are validated and written back. Duplicate records per type are purged, the grid is reloaded, and
 * a remote sub-element config cache is cleared.
 */
package kd.bd.macc.formplugin.element;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 概述：子要素默认设置
 */
public class SubElementDefaultSetEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(SubElementDefaultSetEdit.class);
    /**
     * Fixed row order for the grid; defaultSubelementView builds exactly one row per code here.
     */
    private static final String[] elementTypes = new String[]{"001", "002", "003", "004", "005"};
    private static final String ENTITY_CAD_SUBELEMENT = "cad_subelement";
    private static final String ENTITY_CAD_SUBELEMENT_DEFAULT = "cad_subelementdef";
    public static final String USEORG = "useorg";
    public static final String SUBELEMENT = "subelement";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Suffix that keys general-setting rows (useorg 0) apart from org rows of the same type in
     * defaultSubelementView's map.
     */
    public static final String HASHTAG = "#1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit useorg = getControl(USEORG);
        useorg.addBeforeF7SelectListener(this);
        BasedataEdit subelement = getControl(SUBELEMENT);
        subelement.addBeforeF7SelectListener(this);
        // Only "btnok" has a branch in click; other keys fall to the default case.
        this.addClickListeners(new String[]{"btnok","btncancel"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object useorg = fsp.getCustomParam(USEORG);
        // A use org passed by the caller is set before the grid is built, so the first load
        // already shows that org's defaults.
        if (useorg != null) {
            this.getModel().setValue(USEORG,useorg);
            this.getView().updateView(USEORG);
        }
        defaultSubelementView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        switch (name) {
            case USEORG:
                // Limits the org picker to orgs the user holds the given permission on for
                // cad_subelement.
                List<Long> hasPermOrgIdsByOrgViewType = getHasPermOrgIdsByOrgViewType();
                qFilters.add(new QFilter("id","in",hasPermOrgIdsByOrgViewType));
                break;
            case SUBELEMENT:
                DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY);
                // Restricts the sub-element list to the current row's element type, so a row
                // cannot take a sub-element of another type.
                if (entries != null && !entries.isEmpty()){
                    int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                    DynamicObject obj = entries.get(index);
                    if (obj != null) {
                        String type = obj.getString("type");
                        qFilters.add(new QFilter("type","=",type));
                    }
                }
                qFilters.add(new QFilter("enable","=","1"));
                qFilters.add(new QFilter("syncflag","=","1"));
                long useOrgId = getUseOrgId();
                // With no use org, only records with control strategy "5" are offered; otherwise
                // the list is scoped to the chosen org, and the case falls through to default
                // harmlessly.
                if(CadEmptyUtils.isEmpty(useOrgId)){
                    qFilters.add(new QFilter("ctrlstrategy","=","5"));
                    break;
                }
                showParameter.setUseOrgId(useOrgId);
            default:
                break;
        }
    }

    /**
     * 通过功能视图获取有权限的组织
     */
    public List<Long> getHasPermOrgIdsByOrgViewType() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appid = this.getView().getFormShowParameter().getAppId();
        // Falls back to "basedata" when the form was opened without an app id.
        if (StringUtils.isEmpty(appid)) {
            appid = "basedata";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appid).getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(
                userId, "10", appInnerId, ENTITY_CAD_SUBELEMENT, "47150e89000000ac");
        List<Long> hasPermOrgIds = new ArrayList<>();
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // Full permission returns every org of view "10"; otherwise the permitted ids are filtered
        // by duty; if neither applies, the empty list is returned, which the F7 filter then uses
        // as is.
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if (!CadEmptyUtils.isEmpty(allOrgIds)) {
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Takes the row index from the first change only; for the header field useorg it is not
        // used.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (e.getProperty().getName()){
            case USEORG:
                // Changing the org reloads the grid from stored data, discarding unsaved edits.
                defaultSubelementView();
                break;
            case SUBELEMENT:
                // Marks the row so getUpdateElements will pick it up on OK; modifier and date are
                // set without a row index.
                this.getModel().setValue("update","1",rowIndex);
                this.getModel().setValue("modifier",RequestContext.get().getCurrUserId());
                this.getModel().setValue("modifydate",new Date());
                break;
        }
    }

    /**
     * 1、有使用组织时优先显示本组织的默认设置，否则回显通用设置的子要素（不显示修改日期）
     * 2、无使用组织时显示通用设置的子要素及修改人、修改日期
     */
    private void defaultSubelementView() {
        long useOrgId = getUseOrgId();
        // Fetches both the org's records and the general (org 0) ones in one query; with no org
        // both values are 0.
        QFilter filter = new QFilter(USEORG, "in", new Long[]{useOrgId, 0L});
        DynamicObjectCollection ds = QueryServiceHelper.query(ENTITY_CAD_SUBELEMENT_DEFAULT, "id,useorg,type,subelement,modifier,modifydate", filter.toArray(), null);
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject row : ds) {
            Long useorg = row.getLong(USEORG);
            // Example: a general row of type "002" is keyed "002#1", an org row of that type
            // "002"; if several rows share a key, the later one in the result overwrites the
            // earlier.
            if (useorg == 0) {
                map.put(row.getString("type") + HASHTAG, row);
            } else {
                map.put(row.getString("type"), row);
            }
        }
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Rows are rebuilt from scratch, each starting with update "0" so nothing counts as edited
        // until the user changes it.
        entries.clear();
        entries.beginInit();
        for (String type : elementTypes) {
            DynamicObject dyn = entries.addNew();
            dyn.set("type", type);
            dyn.set("update", "0");
            // An org-specific record wins over the general one for the same type.
            if (map.containsKey(type)) {
                DynamicObject defDyn = map.get(type);
                dyn.set("subelement_id", defDyn.getLong(SUBELEMENT));
                dyn.set("modifier_id", defDyn.getLong("modifier"));
                dyn.set("modifydate", defDyn.getDate("modifydate"));
            } else if (map.containsKey(type + HASHTAG)) {
                DynamicObject defDyn = map.get(type + HASHTAG);
                dyn.set("subelement_id", defDyn.getLong(SUBELEMENT));
                // When an org is selected and only the general record exists, its sub-element is
                // shown but its modifier is not copied and the date is blanked, marking it as
                // inherited.
                if (CadEmptyUtils.isEmpty(useOrgId)) {
                    dyn.set("modifier_id", defDyn.getLong("modifier"));
                    dyn.set("modifydate", defDyn.getDate("modifydate"));
                } else {
                    dyn.set("modifydate", null);
                }
            }
        }
        entries.endInit();
        // Resolves the stored ids (subelement_id, modifier_id) into referenced objects so the grid
        // can display them.
        BusinessDataServiceHelper.loadRefence(entries.toArray(new DynamicObject[0]), entries.getDynamicObjectType());
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 获取使用组织ID
     */
    private long getUseOrgId() {
        Object useorg = this.getModel().getValue(USEORG);
        // Returns 0 when no org is set or the value is neither a DynamicObject nor a Long; callers
        // treat 0 as the general setting.
        Long useOrgId = 0L;
        if (useorg instanceof DynamicObject) {
            useOrgId = ((DynamicObject) useorg).getLong("id");
        } else if (useorg instanceof Long) {
            useOrgId = (Long) useorg;
        }
        return useOrgId;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                StringBuilder missingRows = new StringBuilder();
                List<Tuple<String, Long>> tuples = getUpdateElements(missingRows);
                // Example: flagged rows 2 and 4 with no sub-element give "2,4" and abort the save
                // before anything is written.
                if (missingRows.length() > 0) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("请录入第%s行子要素。", "SubElementDefaultSetEdit_0", "bd-macc-formplugin",
                                    new Object[0]), missingRows.toString()));
                    break;
                }
                // Nothing flagged as edited means there is nothing to save.
                if(tuples.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("未找到需要修改的数据。","SubElementDefaultSetEdit_1","bd-macc-formplugin",new Object[0]));
                    break;
                }
                updateSubelement(tuples);
                break;
            default:
                break;
        }
    }

    /**
     * Collects (type, sub-element id) pairs for rows flagged as edited; flagged rows without a
     * sub-element are not returned and their 1-based numbers are comma-appended to sb when it is
     * non-null.
     */
    private List<Tuple<String, Long>> getUpdateElements(StringBuilder sb) {
        //获取分录行
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        List<Tuple<String, Long>> tuples = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject dyn = entries.get(i);
            long subelement = dyn.getLong(SUBELEMENT + ".id");
            if (dyn.getBoolean("update")) {
                if (CadEmptyUtils.isEmpty(subelement)) {
                    if (sb != null) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(i+1);
                    }
                } else {
                    tuples.add(new Tuple<>(dyn.getString("type"), subelement));
                }
            }
        }
        return tuples;
    }

    private void updateSubelement(List<Tuple<String, Long>> tuples) {
        long useOrgId = getUseOrgId();
        // Matches exactly this org, so saving a general setting (org 0) never touches org records
        // and vice versa.
        QFilter filter = new QFilter(USEORG, "=", useOrgId);

        // Ordered by newest first, so the first record seen per type is the one kept.
        DynamicObject[] defArrs = BusinessDataServiceHelper.load(ENTITY_CAD_SUBELEMENT_DEFAULT, "id,useorg,type,subelement,modifier,modifydate", filter.toArray(), "modifydate desc");
        Map<String, DynamicObject> map = new HashMap<>();
        List<Long> delIds = new ArrayList<>();
        if (defArrs != null && defArrs.length > 0) {
            for (DynamicObject defDyn : defArrs) {
                String type = defDyn.getString("type");
                if (!map.containsKey(type)) {
                    map.put(defDyn.getString("type"), defDyn);
                } else {
                    // Older extra records for an already seen type are collected for deletion.
                    delIds.add(defDyn.getLong("id"));
                }
            }
        }
        if (!CadEmptyUtils.isEmpty(delIds)) {
            logger.info("异常子要素数据清理：{}", delIds);
            DeleteServiceHelper.delete(ENTITY_CAD_SUBELEMENT_DEFAULT, new QFilter("id", "in", delIds).toArray());
        }
        List<DynamicObject> updateDyn = new ArrayList<>();
        List<DynamicObject> insertDyn = new ArrayList<>();
        DynamicObject dynObj ;
        for (Tuple<String, Long> tuple : tuples) {
            // An existing record for the type is overwritten in place; otherwise a new one is
            // created.
            if (map.containsKey(tuple.item1)) {
                dynObj = map.get(tuple.item1);
                dynObj.set(SUBELEMENT, tuple.item2);
                dynObj.set("modifier", RequestContext.get().getCurrUserId());
                dynObj.set("modifydate", new Date());
                updateDyn.add(dynObj);
            } else {
                dynObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_CAD_SUBELEMENT_DEFAULT);
                // When no org is selected, useOrgId is 0 and the record is saved as a general
                // setting.
                dynObj.set(USEORG, useOrgId);
                dynObj.set("type", tuple.item1);
                dynObj.set(SUBELEMENT, tuple.item2);
                dynObj.set("modifier", RequestContext.get().getCurrUserId());
                dynObj.set("modifydate", new Date());
                insertDyn.add(dynObj);
            }
        }
        if (!CadEmptyUtils.isEmpty(updateDyn)) {
            // Existing records go through update and new ones through save with the entity type.
            SaveServiceHelper.update(updateDyn.toArray(new DynamicObject[0]));
        }
        if (!CadEmptyUtils.isEmpty(insertDyn)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ENTITY_CAD_SUBELEMENT_DEFAULT);
            SaveServiceHelper.save(mainEntityType, insertDyn.toArray());
        }
        // Reloads the grid from the database, which also resets every update flag to "0".
        defaultSubelementView();
        //清理子要素默认值缓存
        try{
            DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService",
                    "clearSubElementConfigCache", new Object[]{0L});
        }catch (Exception ex){
            logger.error("清理物料与子要素缓存失败",ex);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","SubElementDefaultSetEdit_2","bd-macc-formplugin",new Object[0]));
    }
}
