/*
 * Drives the cost bill-of-materials edit form: a header material, a co-product entry ("copentry")
 * and a component entry ("entry"). Every basedata picker registered here is routed through
 * beforeF7Select, which narrows each list using the creating org, the manufacturing org or the
 * row's material. So the creating org has to be chosen before the material and manuorg pickers
 * will open. Form events (new data, bind, property change, row add) keep the manuorg visibility,
 * the owner lock and the configured-code enablement in step with the model. On save or submit,
 * each aux property is normalised and a key column is written for the header and for every row of
 * both entries.
 */
package kd.bd.macc.formplugin.bom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.CalcDimenHelper;
import kd.bd.macc.common.helper.CalcKeyHelper;
import kd.bd.macc.common.helper.ConfigTrackHelper;
import kd.bd.macc.common.helper.OrgHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <p>Title:CadCostBomEditPlugin</p>
 * <p>Description:成本物料清单维护编辑插件</p>
 */
public class CadCostBomEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * One listener instance serves all seven pickers; beforeF7Select tells them apart by property
     * name, and a field registered here without a matching case falls to the default branch and
     * gets no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit copentrymaterial = this.getControl("copentrymaterial");
        copentrymaterial.addBeforeF7SelectListener(this);
        BasedataEdit entrymaterial = this.getControl("entrymaterial");
        entrymaterial.addBeforeF7SelectListener(this);
        BasedataEdit manuorgControl = this.getControl("manuorg");
        manuorgControl.addBeforeF7SelectListener(this);
        BasedataEdit createorgControl = this.getControl("createorg");
        createorgControl.addBeforeF7SelectListener(this);
        BasedataEdit entryconfiguredcodeControl = this.getControl("entryconfiguredcode");
        entryconfiguredcodeControl.addBeforeF7SelectListener(this);
        BasedataEdit bomType = this.getControl("type");
        bomType.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a newly created bill: the yield rate starts at 1 and the add/delete
        // buttons of both entries are shown.
        this.getModel().setValue("yieldrate", 1);
        this.getView().setVisible(Boolean.TRUE, "acptbi_copentry_new", "acptbi_copentry_delete",
                "acptbi_entry_new", "acptbi_entry_delete");

        // 从父页面缓存带入生产组织并锁定
        IFormView parentView = this.getView()
                .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // The parent view is null when the form has no parent page; manuorg is then left as is and
        // stays editable.
        if (parentView != null) {
            String manuorg = parentView.getPageCache().get("manuorg");
            // The cached value is a string id parsed with Long.valueOf, so it must be numeric; the
            // field is locked only when the cache actually held a value.
            if (!StringUtils.isEmpty(manuorg)) {
                this.getModel().setValue("manuorg", Long.valueOf(manuorg));
                this.getView().setEnable(Boolean.FALSE, "manuorg");
            }
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Both refreshes run before the entry check below, so they apply even to a bill with no
        // component rows.
        changManuorgStatus();
        changeEntryStatus();
        // Every row whose owner is an org gets its owner locked; with no entry rows the hiding of
        // replacement fields below is skipped.
        DynamicObject entry_one = this.getModel().getEntryRowEntity("entry", 0);
        if (entry_one == null) {
            return;
        }
        // Rows whose owner type is not bos_org are left as bound, so this pass only ever disables
        // the owner field, never enables it.
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            String ownertype = this.getModel().getEntryRowEntity("entry", i).getString("ownertype");
            if ("bos_org".equals(ownertype)) {
                this.getView().setEnable(Boolean.FALSE, i, "owner");
            }
        }
        this.getView().setVisible(false, new String[]{"wbs", "entryisreplace", "entryreplaceplan",
                "entryreplacemethod", "entryisreplaceplanmm", "entryreplacestra",
                "entryrepbynum", "entrygrouprepclass", "entrykittingrepclass",
                "entryreplaceratio", "entrybyratio"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate, so this handler assumes every operation it sees comes
        // from a form operation.
        final String key = ((FormOperate) args.getSource()).getOperateKey();
        // Only save and submit recompute aux properties and keys; other operations pass through
        // untouched.
        if ("save".equals(key) || "submit".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The header aux property is replaced by the value CalcDimenHelper derives from the
            // material before the key map below reads auxproperty.id.
            this.getModel().setValue("auxproperty",
                    CalcDimenHelper.getAffectAuxpty(dataEntity.get("material"),
                            dataEntity.get("auxproperty")));

            // The header key is built from three parts: the material's master id, the aux property
            // id and the configured code id. An empty list and true are passed to getCalcKey, and
            // only its keycol is kept.
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", dataEntity.get("material.masterid"));
            keycolMap.put("auxproperty", dataEntity.get("auxproperty.id"));
            keycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));
            this.getModel().setValue("keycol",
                    CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol());

            // Co-product rows take their material and aux property from the row but the configured
            // code from the header, unlike component rows, which use their own
            // entryconfiguredcode.
            DynamicObjectCollection copentrys = dataEntity.getDynamicObjectCollection("copentry");
            for (int i = 0; i < copentrys.size(); i++) {
                DynamicObject copentry = copentrys.get(i);
                // The row index i makes setValue write into the matching co-product row rather
                // than the header.
                this.getModel().setValue("copentryauxproperty",
                        CalcDimenHelper.getAffectAuxpty(copentry.get("copentrymaterial"),
                                copentry.get("copentryauxproperty")), i);

                Map<String, Object> coEntryKeycolMap = new HashMap<String, Object>(16);
                coEntryKeycolMap.put("material", copentry.get("copentrymaterial.masterid"));
                coEntryKeycolMap.put("auxproperty", copentry.get("copentryauxproperty.id"));
                coEntryKeycolMap.put("configuredcode", dataEntity.get("configuredcode.id"));
                this.getModel().setValue("copentrykeycol",
                        CalcKeyHelper.getCalcKey(coEntryKeycolMap, new ArrayList<>(), true)
                                .getKeycol(),
                        i);
            }

            // Each component row follows the same two steps as the header: adjust the aux property
            // first, then build the key from material master id, aux property id and the row's
            // configured code.
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                this.getModel().setValue("entryauxproperty",
                        CalcDimenHelper.getAffectAuxpty(entry.get("entrymaterial"),
                                entry.get("entryauxproperty")), i);

                Map<String, Object> entryKeycolMap = new HashMap<>(16);
                entryKeycolMap.put("material", entry.get("entrymaterial.masterid"));
                entryKeycolMap.put("auxproperty", entry.get("entryauxproperty.id"));
                entryKeycolMap.put("configuredcode", entry.get("entryconfiguredcode.id"));
                this.getModel().setValue("entrykeycol",
                        CalcKeyHelper.getCalcKey(entryKeycolMap, new ArrayList<>(), true)
                                .getKeycol(),
                        i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so for a change touching several rows
        // the other rows are not handled here.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            // The owner field of the changed row is locked exactly when the owner type becomes
            // bos_org and unlocked for any other value, matching the rule in afterBindData and
            // afterAddRow.
            case "ownertype":
                String newValue = (String) newValueObj;
                if (!"bos_org".equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"owner"});
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"owner"});
                }
                break;
            // Example: picking a material whose configproperties is "1" on row 3 clears row 3's
            // configured code, and the following changeEntryStatus then disables that field.
            // Clearing the material does the same.
            case "entrymaterial":
                if (newValueObj == null) {
                    this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                } else {
                    DynamicObject obj = (DynamicObject) newValueObj;
                    String configproperties = obj.getString("configproperties");
                    if (!"2".equals(configproperties)) {
                        this.getModel().setValue("entryconfiguredcode", null, rowIndex);
                    }
                }
                // Re-evaluates every component row, not only the changed one.
                changeEntryStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts only to rows added to the component entry; co-product rows return at once.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if (!"entry".equals(entryProp.getDynamicCollectionItemPropertyType().getName())) {
            return;
        }
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Only the first added row is checked for the owner lock, while changeEntryStatus below
        // still refreshes the configured-code state of all rows.
        RowDataEntity rowDataEntity = rowDataEntities[0];
        String ownertype = rowDataEntity.getDataEntity().getString("ownertype");
        if ("bos_org".equals(ownertype)) {
            this.getView().setEnable(Boolean.FALSE, rowDataEntity.getRowIndex(), new String[]{"owner"});
        }
        changeEntryStatus();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // The cast assumes every registered picker opens a list form; the filters added below go
        // into that list's filter parameter.
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        String propertyName = property.getName();
        switch (propertyName) {
            case "material":
            case "copentrymaterial":
            // All three material pickers need the creating org. Without it, an error is shown and
            // the picker is cancelled before opening.
            case "entrymaterial":
                // F7时，成本核算物料仅显示当前组织物料
                DynamicObject createorg = this.getModel().getDataEntity().getDynamicObject("createorg");
                if (createorg == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。",
                            "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    param.setCustomParam("isShowAllNoOrg", "true");
                    // The base data filter is the one BaseDataServiceHelper gives for bd_material
                    // under the creating org's id.
                    QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", createorg.getLong("id"));
                    // Materials whose configproperties is "2" are excluded from the header and
                    // co-product pickers; component rows may take them with a configured code.
                    if (!"entrymaterial".equals(propertyName)) {
                        materialFilter.and(new QFilter("configproperties", "!=", "2"));
                    }
                    // enableproduct is compared with the char '1', and this condition is added
                    // only for the header and co-product pickers, like the configproperties one
                    // above.
                    QFilter enableproduct = new QFilter("enableproduct", "=", '1');
                    if (!"entrymaterial".equals(propertyName)) {
                        materialFilter.and(enableproduct);
                    }
                    qFilters.add(materialFilter);
                }
                break;
            // Without a creating org the manuorg picker is blocked with the same message used for
            // the material pickers.
            case "manuorg":
                DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
                if (createOrg == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。",
                            "CadCostBomEditPlugin_0", "macc-cad-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    // Candidates for manuorg are the creating org itself, when filterOrgDuty keeps
                    // it under duty "04", plus the orgs getAllToOrg returns for "10"/"04" from the
                    // creating org. The list can hold the same id twice, which the "in" filter
                    // tolerates.
                    List<Long> orgIdList = new ArrayList<>();
                    // 创建组织自身具备该职能时可选
                    List<Long> useProOrg = OrgUnitServiceHelper
                            .filterOrgDuty(Collections.singletonList((Long) createOrg.getPkValue()), "04");
                    if (!CollectionUtils.isEmpty(useProOrg)) {
                        orgIdList.addAll(useProOrg);
                    }

                    // 创建组织委托关系下的组织
                    List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long) createOrg.getPkValue(), false);

                    if (!CollectionUtils.isEmpty(productOrgs)) {
                        orgIdList.addAll(productOrgs);
                    }

                    qFilters.add(new QFilter("id", "in", orgIdList));
                }
                break;
            case "createorg":
                // Unlike manuorg, the createorg picker is never blocked. With no manufacturing org
                // set, no filter is added and the list is unrestricted.
                DynamicObject manuorg = (DynamicObject) this.getModel().getValue("manuorg");
                if (manuorg != null) {
                    // Candidates for createorg come from three sources: the manufacturing org
                    // itself if it has duty "10", the company id OrgHelper maps it to, and the
                    // orgs getFromOrgs returns for it. Each source is added only when non-empty.
                    List<Long> orgIdList = new ArrayList<>();
                    // 生产组织自身具备该职能时可选
                    List<Long> useProOrg = OrgUnitServiceHelper
                            .filterOrgDuty(Collections.singletonList((Long) manuorg.getPkValue()), "10");
                    if (!CollectionUtils.isEmpty(useProOrg)) {
                        orgIdList.addAll(useProOrg);
                    }

                    //所属组织
                    Map<String, Long> calOrgMap = OrgHelper
                            .getCompanyByOrgAndCorporation((Long) manuorg.getPkValue());
                    // The company is added only when the map has a non-null "id" entry, so a map
                    // without that key adds nothing.
                    if (!calOrgMap.isEmpty() && calOrgMap.get("id") != null) {
                        orgIdList.add(calOrgMap.get("id"));
                    }

                    // 委托生产组织的上游组织
                    List<Long> productOrgs = OrgUnitServiceHelper.getFromOrgs("04", (Long) manuorg.getPkValue(), "10");
                    if (!CollectionUtils.isEmpty(productOrgs)) {
                        orgIdList.addAll(productOrgs);
                    }
                    qFilters.add(new QFilter("id", "in", orgIdList));
                }
                break;
            case "entryconfiguredcode":
                // F7时配置物料仅显示已有配置类物料的配置
                int row = beforeF7SelectEvent.getRow();
                DynamicObject entrymaterialDy = (DynamicObject) this.getModel().getValue("entrymaterial", row);
                if (entrymaterialDy == null) {
                    // With no material on that row the picker opens with no added filter.
                    return;
                } else {
                    // The configured code ids found for the material's master id are matched
                    // against the list's "material" field. An empty result adds no filter, leaving
                    // the list unrestricted.
                    Set<Long> configs = ConfigTrackHelper.getConfigCodeIds(Collections.singleton(entrymaterialDy.getLong("masterid")));
                    if (!CadEmptyUtils.isEmpty(configs)) {
                        qFilters.add(new QFilter("material", "in", configs));
                    }
                }
                break;
            case "type":
                // Bill types whose purpose is B or C are kept out of the type picker.
                filterParameter.getQFilters()
                        .add(new QFilter("purpose", "not in", new String[]{"B", "C"}));
                break;
            default:
                break;
        }
    }

    /**
     * manuorg is shown only when a creating org is set and OrgHelper reports multi-factory enabled
     * for it; otherwise, including before any creating org is chosen, it is hidden.
     */
    private void changManuorgStatus() {
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("createorg");
        if (accountorg != null && OrgHelper.isOrgEnableMultiFactory((Long) accountorg.getPkValue())) {
            this.getView().setVisible(true, new String[]{"manuorg"});
        } else {
            this.getView().setVisible(false, new String[]{"manuorg"});
        }
    }

    /**
     * For each component row, the configured code field is enabled only if the row has a material
     * whose configproperties equals "2"; a row without a material is disabled. With zero rows the
     * loop does nothing.
     */
    private void changeEntryStatus() {
        final int rowCount = this.getModel().getEntryRowCount("entry");
        if (rowCount >= 0) {
            for (int i = 0; i < rowCount; i++) {
                DynamicObject matObj = (DynamicObject) this.getModel().getValue("entrymaterial", i);
                Boolean fieldEnable = false;
                if (matObj != null) {
                    fieldEnable = matObj != null && "2".equals(matObj.getString("configproperties"));
                }
                this.getView().setEnable(fieldEnable, i, new String[]{"entryconfiguredcode"});
            }
        }
    }
}
