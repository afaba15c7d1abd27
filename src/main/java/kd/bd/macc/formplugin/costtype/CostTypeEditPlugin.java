/*
 * Form plugin for the cost type edit page. After data binding it fills the element entry, sets the
 * default currency for new records, locks fields for referenced or system records, and trims the
 * type combo and relation rows when the page runs under the "aca" app. Toolbar handlers re-run the
 * element setup and block saving a type "0" record that does not allow updates. A successful save
 * of a type "0" or "2" record with no relation rows opens a modal setting form. Its close
 * callback, in a new transaction, clears the old relations and rebuilds mutual relation rows among
 * the returned cost types.
 */
package kd.bd.macc.formplugin.costtype;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 成本类型
 */
public class CostTypeEditPlugin extends AbstractBasePlugIn {

    /**
     * Keys shared by several handlers. The value under COLUMN_TYPE is compared as "0" (accounting
     * cost), "1" (simulation cost) or "2" (plan cost) throughout the class.
     */
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_ELEMENTTYPE = "elementtype";
    private static final String TABLE_CAD_ELEMENTTYPE = "cad_elementtype";
    private static final String TABLE_CAD_ELEMENT = "cad_element";
    private static final String BAR_SAVE = "bar_save";
    private static final String BAR_SAVEANDNEW = "bar_saveandnew";

    //加载完界面插件之后调用
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // initData and defualtCurreny write to the model through setValue, so the dirty flag is
        // reset at the end of this method.
        initData();
        defualtCurreny();
        this.setEnableByUsed();
        this.setEnableBySysData();
        this.resetComBoEditValByAppNum();
        this.setVisibleByAppNum();
        // A simulation cost record (type "1") hides the "default" field, as the "aca" app does in
        // setVisibleByAppNum.
        String type = (String) this.getModel().getValue(COLUMN_TYPE);
        if ("1".equals(type)) {
            this.getView().setVisible(Boolean.FALSE, "default");
        }
        this.getModel().setDataChanged(false);//加载完界面插件之后,界面设置数据变化标志为false
        // This runs after the dirty flag is reset. Under "aca" it removes entry rows straight from
        // the collection.
        bindCostTypeEntryInfo();
    }

    /**
     * 适配aca应用所传参数
     */
    private void setVisibleByAppNum() {
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(Boolean.FALSE, "default");
        }
    }


    /**
     * 适配aca应用所传参数
     */
    private void resetComBoEditValByAppNum() {
        // Under "aca" the type combo offers only "1" and "2", so "0" (accounting cost) cannot be
        // chosen there. The items are replaced between beginInit and endInit.
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            ComboEdit typeEdit = (ComboEdit) getControl(COLUMN_TYPE);
            List<ComboItem> propertyItems = new ArrayList(10);
            //开始初始化类型类型
            this.getModel().beginInit();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue("1");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("模拟成本", "CostTypeEditPlugin_1", "bd-macc-formplugin")));
            propertyItems.add(comboItem);
            comboItem = new ComboItem();
            comboItem.setValue("2");
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("计划成本", "CostTypeEditPlugin_2", "bd-macc-formplugin")));
            propertyItems.add(comboItem);
            typeEdit.setComboItems(propertyItems);
            this.getModel().endInit();
        }
    }

    /**
     * 设置控件是否可编辑;
     * 如果状态为A，且引用了该成本类型，不能修改币别、成本类型属性、是否允许更新和是否启用版本
     */
    private void setEnableByUsed() {
        String status = (String) this.getModel().getValue("status");
        // The short-circuit means the reference queries run only for status "A" records.
        if ("A".equals(status) && isUsed()) {
            this.getView().setEnable(Boolean.FALSE, "currency");
            this.getView().setEnable(Boolean.FALSE, COLUMN_TYPE);
            this.getView().setEnable(Boolean.FALSE, "isupdate");
            this.getView().setEnable(Boolean.FALSE, "isuseversion");
        }
    }

    /**
     * 判断成本类型是否被使用
     */
    private boolean isUsed() {
        // An id of 0 marks a record that has not been saved yet, so nothing can reference it and
        // no query runs.
        long costTypeId = (Long) this.getModel().getValue("id");
        if (costTypeId == 0) {
            return false;
        }
        //核算成本信息表
        QFilter qfCostType = new QFilter("costtype", "=", costTypeId);
        // Each referencing entity is checked with exists, in order, and the method returns at the
        // first hit. Returning false needs all seven checks to find nothing.
        if (QueryServiceHelper.exists("cad_matcostinfo", new QFilter[]{qfCostType})) {
            return true;
        }
        // 物料计价
        if (QueryServiceHelper.exists("cad_subelement_material", new QFilter[]{qfCostType})) {
            return true;
        }
        //委外加工核算表
        if (QueryServiceHelper.exists("cad_outsourceprice", new QFilter[]{qfCostType})) {
            return true;
        }
        // 采购核算表
        if (QueryServiceHelper.exists("cad_purprices", new QFilter[]{qfCostType})) {
            return true;
        }
        //资源费率管理
        if (QueryServiceHelper.exists("cad_resourcerate", new QFilter[]{qfCostType})) {
            return true;
        }
        //BOM参数配置
        if (QueryServiceHelper.exists("cad_bomsetting", new QFilter[]{qfCostType})) {
            return true;
        }
        //工艺路线参数配置
        if (QueryServiceHelper.exists("cad_routersetting", new QFilter[]{qfCostType})) {
            return true;
        }
        return false;

    }

    /**
     * 如果是系统数据，不能修改币别、成本类型属性和是否允许更新
     */
    private void setEnableBySysData() {
        Boolean issystem = (Boolean) this.getModel().getValue("issystem");
        // Unlike setEnableByUsed, this lock does not depend on status and leaves "isuseversion"
        // editable.
        if (issystem) {
            this.getView().setEnable(Boolean.FALSE, "currency");
            this.getView().setEnable(Boolean.FALSE, COLUMN_TYPE);
            this.getView().setEnable(Boolean.FALSE, "isupdate");
        }
    }

    //注册监听器
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // addListener registers the toolbar, which routes clicks to beforeItemClick and itemClick.
        this.addListener();
    }


    //加载界面成本类型数据
    private void bindCostTypeEntryInfo() {
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        // New records have no relation rows yet, so the row-level enabling and the "aca" trimming
        // are skipped.
        if (OperationStatus.ADDNEW.equals(os)) {//新增状态
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("costtypeentry");
        // The loop walks backwards because rows are removed inside it. Forward removal would skip
        // rows: with rows 0 to 3, removing row 1 would shift row 2 into slot 1, and the next step
        // would read the old row 3.
        for (int index = entrys.size() - 1; index >= 0; index--) {
            String costtypeattr = entrys.get(index).getString("costtypeattr");
            if ("0".equals(costtypeattr)) {//系统常量，核算成本
                // Enabling is set per row, so only accounting cost rows have a locked "default"
                // cell.
                this.getView().setEnable(Boolean.FALSE, index, "default");
            } else {
                this.getView().setEnable(Boolean.TRUE, index, "default");
            }
            // Under "aca", accounting cost rows are dropped, simulation cost rows stay only when
            // marked default, and plan cost rows ("2") always stay.
            if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {//模型数据处理
                if ("0".equals(costtypeattr)) {//是核算成本,直接移除
                    entrys.remove(index);
                } else if ("1".equals(costtypeattr)) {//模拟成本，判断是否默认
                    if (!entrys.get(index).getBoolean("default")) {//不是默认的移除
                        entrys.remove(index);
                    }
                }
            }
        }
        // The rows were changed on the collection directly, so the grid must be redrawn.
        this.getView().updateView("costtypeentry");
    }

    /**
     * 当字段的值改变时
     ***/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();


        switch (name) {
            case "createorg":
                // Only new records follow the organization. On an existing record, changing
                // createorg leaves the currency as it is.
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {//新增状态
                    Object currencyId = null;
                    if (newValue != null) {
                        //设置本位币
                        DynamicObject object = (DynamicObject) newValue;
                        //找到组织相关联的核算体系
                        // 组织限制没有加
                        QFilter filter = new QFilter("baseacctorg", "=", object.getPkValue());
                        // This is the same lookup as in defualtCurreny: the accounting system
                        // whose base org is the chosen organization supplies the base currency.
                        // With no org or no match, currency is set to null.
                        DynamicObject acctBaseOrg = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency", new QFilter[]{filter});
                        if (acctBaseOrg != null) {
                            currencyId = acctBaseOrg.get("basecurrrency");
                        }
                    }
                    this.getModel().setValue("currency", currencyId);
                }
                break;
            case COLUMN_TYPE:
                //成本类型
                Object typeValue = this.getModel().getValue(COLUMN_TYPE);
                //成本属性为核算成本时，“是否允许更新”为“是”，否则为“否”
                if ("0".equals(typeValue)) {
                    // This runs on every type change, so switching to "0" turns "isupdate" on and
                    // switching away turns it off. It overwrites any manual choice.
                    this.getModel().setValue("isupdate", Boolean.TRUE);
                } else {
                    this.getModel().setValue("isupdate", Boolean.FALSE);
                }
                break;
        }
    }


    /**
     * 工具栏按钮点击时调用
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BAR_SAVE:
            case BAR_SAVEANDNEW:
                // initData adds element rows only when the element entry is empty, so running it
                // again before a save does not duplicate rows.
                initData();
                //记录首次新增保存的状态标记
                OperationStatus os = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(os)) {
                    // The flag is set only when a save starts from the add-new state.
                    this.getPageCache().put("isFirstSave", "1");
                }
                break;
            case "bar_submit":
                // Submit, unsubmit and unaudit re-check the reference-based locks. They only
                // disable fields and never re-enable them.
                setEnableByUsed();
                initData();
                break;
            case "bar_unsubmit":
                setEnableByUsed();
                break;
            case "bar_unaudit":
                setEnableByUsed();
                break;
            default:
        }
    }

    /**
     * 工具栏按钮点击前调用
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {


        String key = evt.getItemKey();

        switch (key) {
            case "bar_submit":
            case BAR_SAVE:
            case BAR_SAVEANDNEW:
                //核算成本必须允许更新
                Object typeValue = this.getModel().getValue(COLUMN_TYPE);
                // This mirrors the rule in propertyChanged. If "isupdate" was unticked by hand on
                // a type "0" record, save, save-and-new and submit are cancelled with a tip.
                if ("0".equals(typeValue)) {
                    Boolean isupdate = (Boolean) this.getModel().getValue("isupdate");
                    if (!isupdate) {
                        this.getView().showTipNotification(ResManager.loadKDString("核算成本属性下必须勾选“允许更新”。", "CostTypeEditPlugin_0", "macc-cad-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
            // All other keys pass through. The case above also falls through here when the check
            // passes.
            default:
        }
    }


    /**
     * 操作执行后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        //执行审核操作时间后进行刷新.
        if (afterDoOperationEventArgs.getOperateKey().equals("audit")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // A refresh after a successful audit reloads the record, so status-dependent
                // states are current.
                this.getView().invokeOperation("refresh");
            }
        }
        if (afterDoOperationEventArgs.getOperateKey().equals("save")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            String type = (String) this.getModel().getValue(COLUMN_TYPE);
            // The setting dialog opens only after a successful save of a record of type "0" or "2"
            // that has no related cost types yet.
            if (CadEmptyUtils.isEmpty(type) || "1".equals(type)) {
                return;
            }
            // Any existing relation row means the setting dialog is not offered again.
            DynamicObjectCollection costtypeEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("costtypeentry");
            if (!CadEmptyUtils.isEmpty(costtypeEntrys)) {
                return;
            }
            // The saved id is passed, so the dialog works on the persisted record.
            showCostTypeSetting(this.getModel().getDataEntity().getLong("id"));
        }


    }

    private void showCostTypeSetting(Long id) {
        // The record is reloaded from the database rather than read from the model. The parameters
        // therefore reflect what was just saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        FormShowParameter parameter = new FormShowParameter();
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            // Under "aca" a different setting form is opened. Both forms report back through the
            // same callback.
            parameter.setFormId("cad_costtypesettingforaca");
        } else {
            parameter.setFormId("cad_costtypesetting");//表单标识
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);//打开方式
        Map<String, Object> map = new HashMap<>();
        // "useorg" is read from the page cache and may be null when nothing was cached.
        map.put("useorg", this.getPageCache().get("useorg"));
        map.put("type", dynamicObject.getString("type"));
        map.put("id", dynamicObject.getLong("id"));
        map.put("currey", dynamicObject.getLong("currency.id"));

        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection("costtypeentry");
        List<Long> mulSimulationCostIds = new ArrayList<>(10);
        // Each relation row maps to a parameter by its attribute. "0" goes to accountcost, "2" to
        // plancost, and for "1" every id joins mulsimulationcost while only the default one goes
        // to simulationcost. When several rows share an attribute, the last row wins for the
        // single-value keys.
        for (DynamicObject dyn : dynamicObjects) {
            String type = dyn.getString("costtypeattr");
            Long costId = dyn.getLong("costtype.id");
            Boolean defaultSimulationCost = dyn.getBoolean("default");
            // Rows without a linked cost type add nothing.
            if (CadEmptyUtils.isEmpty(costId)){
                continue;
            }
            if ("0".equals(type)) {
                map.put("accountcost", costId);
            }
            if ("1".equals(type)) {
                if (defaultSimulationCost) {
                    map.put("simulationcost", costId);
                }
                mulSimulationCostIds.add(costId);
            }
            if ("2".equals(type)) {
                map.put("plancost", costId);
            }
        }
        map.put("mulsimulationcost", mulSimulationCostIds);


        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "costTypeRelationBack"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Every returned entry except the "mulsimulationCost" list is parsed as a long, and any
        // non-empty value is added to idSet. The record's own "id" entry therefore joins idSet
        // along with its chosen partners. For example, id 10 with plan cost 20 and simulation
        // costs 30 and 40 gives idSet {10, 20, 30, 40}.
        if ("costTypeRelationBack".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData != null) {
                Long defaultId = 0L;
                Set<Long> idSet = new HashSet<>(5);
                for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                    if ("mulsimulationCost".equals(entry.getKey())) {
                        List<Long> value = (List<Long>) entry.getValue();
                        idSet.addAll(value);
                        continue;
                    }
                    Long value = Long.parseLong(String.valueOf(entry.getValue()));
                    if ("simulationCost".equals(entry.getKey())) {
                        // The default simulation cost is remembered even when it is 0. With 0, no
                        // relation row can match it, so none is flagged default.
                        defaultId = value;
                    }
                    if (CadEmptyUtils.isEmpty(value)) {
                        continue;
                    }
                    idSet.add(value);
                }
                //先清除当前成本类型的关联，再按返回的成本类型重建相互关联
                try (TXHandle tx = TX.requiresNew()) {
                    // The clear and rebuild run in their own transaction, so a failure at any step
                    // undoes the clear as well.
                    try {
                        // This collects the simulation cost (type "1") records found while
                        // clearing and rebuilding. Their rows are rebuilt last, from the records
                        // that reference them.
                        Set<Long> simulationCostSet = new HashSet<>(2);
                        // Clearing comes first, so old partners lose their rows before the new set
                        // is written.
                        this.clearRelationType(Long.parseLong(String.valueOf(returnData.get("id"))), simulationCostSet);
                        Map<Long, String> attrMap = this.getAttrMap(idSet);
                        // Every id is related to every other id. {10, 20, 30} gives 10→{20,30},
                        // 20→{10,30} and 30→{10,20}. A single id gets no partners, nothing is put,
                        // and no save happens below.
                        Map<Long, Set<Long>> costTypeReIdMap = new HashMap<>(5);
                        for (Long id : idSet) {
                            Set<Long> ids = new HashSet<>(5);
                            for (Long relationId : idSet) {
                                if (id.longValue() == relationId.longValue()) {
                                    continue;
                                }
                                ids.add(relationId);
                            }
                            if (!ids.isEmpty()) {
                                costTypeReIdMap.put(id, ids);
                            }
                        }
                        if (!CadEmptyUtils.isEmpty(costTypeReIdMap)) {
                            DynamicObject[] cadCosttypes = BusinessDataServiceHelper.load(costTypeReIdMap.keySet().toArray(),
                                    MetadataServiceHelper.getDataEntityType("cad_costtype"));
                            for (DynamicObject cadCosttype : cadCosttypes) {
                                // Type "1" records get no rows here. Each other record gets one
                                // row per partner, added to its current entry and tagged with the
                                // partner's type from attrMap.
                                if ("1".equals(cadCosttype.getString("type"))) {
                                    simulationCostSet.add(cadCosttype.getLong("id"));
                                } else {
                                    Set<Long> ids = costTypeReIdMap.get(cadCosttype.getLong("id"));
                                    DynamicObjectCollection entry = cadCosttype.getDynamicObjectCollection("costtypeentry");
                                    for (Long reId : ids) {
                                        DynamicObject reObj = entry.addNew();
                                        reObj.set("costtype", reId);
                                        reObj.set("costtypeattr", attrMap.get(reId));
                                        // Only the row pointing at the chosen default simulation
                                        // cost is flagged default.
                                        if (reId.equals(defaultId)) {
                                            reObj.set("default", Boolean.TRUE);
                                        }
                                    }
                                }
                            }
                            //保存
                            SaveServiceHelper.save(cadCosttypes);
                        }
                        //更新模拟成本的关联
                        this.dealSimulationCostType(simulationCostSet);
                    } catch (RuntimeException ex) {
                        // A failed step rolls the cleared relations back with the rest.
                        tx.markRollback();
                        throw ex;
                    }
                }
                // The refresh runs after the transaction closes, so the form shows the saved
                // relation rows.
                this.getView().invokeOperation("refresh");
            }

        }
    }

    protected void addListener() {
        // Only clicks on the "tbmain" toolbar reach itemClick and beforeItemClick.
        this.addItemClickListeners("tbmain");
    }

    private void initData() {
        //设置元素
        QFilter elementTypeFilter = new QFilter("number", "=", "ET001");
        //查询原材料的id值
        DynamicObject material = QueryServiceHelper.queryOne(TABLE_CAD_ELEMENTTYPE, "id",
                new QFilter[]{elementTypeFilter});
        long elementTypeId = material.getLong("id");
        this.getModel().setValue(COLUMN_ELEMENTTYPE, elementTypeId);//设置要素类型
        //获取到原材料的单据列表
        QFilter elementFilter = new QFilter(COLUMN_ELEMENTTYPE, "=", elementTypeId);
        // Elements of that type are read in number order, and each gets one entry row.
        DynamicObjectCollection element = QueryServiceHelper.query(TABLE_CAD_ELEMENT, "id",
                new QFilter[]{elementFilter}, "number");

        // If the first new row is not at index 0, the entry already had rows. That row is deleted
        // and the loop stops. With an empty entry and three elements, rows 0, 1 and 2 are filled.
        // With three existing rows, the first new row lands at index 3 and is removed.
        Boolean isfrist = Boolean.TRUE;
        for (DynamicObject ele : element) {
            int index = this.getModel().createNewEntryRow("elemententry");
            if (index != 0 && isfrist) {
                this.getModel().deleteEntryRow("elemententry", index);
                break;
            } else {
                isfrist = Boolean.FALSE;
            }
            this.getModel().setValue("element", ele.getLong("id"), index);

        }
        // This resets the dirty flag because the rows above were added by code.
        this.getModel().setDataChanged(false);
    }

    /**
     * 新建时设置默认币别为本位币
     */
    private void defualtCurreny() {

        // Only new records get the organization's base currency. If there is no createorg or no
        // matching accounting system, currency is set to null.
        OperationStatus os = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(os)) {//新增状态
            Object corg = this.getModel().getValue("createorg");
            Object currencyId = null;
            if (corg != null) {
                //设置本位币
                DynamicObject object = (DynamicObject) corg;
                //找到组织相关联的核算体系
                // 组织限制没有加
                QFilter filter = new QFilter("baseacctorg", "=", object.getPkValue());
                DynamicObject acctBaseOrg = QueryServiceHelper.queryOne("bd_accountingsys_base", "basecurrrency", new QFilter[]{filter});
                if (acctBaseOrg != null) {
                    currencyId = acctBaseOrg.get("basecurrrency");
                }
            }
            this.getModel().setValue("currency", currencyId);

        }
    }

    /**
     * 处理模拟成本类型
     *
     * @param simulationCostSet
     */
    private void dealSimulationCostType(Set<Long> simulationCostSet) {
        // The method does nothing for an empty set.
        if (CadEmptyUtils.isEmpty(simulationCostSet)) {
            return;
        }
        // The query returns one flat row per referencing record and relation row, holding the
        // referrer's id, the referrer's type and the referenced cost type id.
        QFilter qFilter = new QFilter("costtypeentry.costtype", "in", simulationCostSet);
        DynamicObjectCollection costTypeDc = QueryServiceHelper.query("cad_costtype",
                "id,type,costtypeentry.costtype recosttypeid", qFilter.toArray());
        Map<Long, Map<String, Set<Long>>> reIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : costTypeDc) {
            // This builds referenced id → referrer type → referrer ids. If 10 (type "0") and 20
            // (type "2") both point at 30, the result is {30: {"0":{10}, "2":{20}}}.
            reIdMap.computeIfAbsent(dynamicObject.getLong("recosttypeid"), p -> new HashMap<>())
                    .computeIfAbsent(dynamicObject.getString("type"), p -> new HashSet<>())
                    .add(dynamicObject.getLong("id"));
        }
        DynamicObject[] cadCosttypes =
                BusinessDataServiceHelper.load(simulationCostSet.toArray(),
                        MetadataServiceHelper.getDataEntityType("cad_costtype"));
        for (DynamicObject cadCosttype : cadCosttypes) {
            DynamicObjectCollection entry = cadCosttype.getDynamicObjectCollection("costtypeentry");
            // The entry is cleared before the check below. A simulation cost that nobody
            // references is saved with no rows.
            entry.clear();
            Map<String, Set<Long>> costTypeIdMap = reIdMap.get(cadCosttype.getLong("id"));
            if (CadEmptyUtils.isEmpty(costTypeIdMap)) {
                continue;
            }
            for (Map.Entry<String, Set<Long>> idMap : costTypeIdMap.entrySet()) {
                //所有关联的成本类型
                String type = idMap.getKey();
                Set<Long> ids = idMap.getValue();
                for (Long reId : ids) {
                    // Each referrer becomes a row whose attribute is the referrer's own type.
                    // Simulation costs thus mirror whoever points at them.
                    DynamicObject reObj = entry.addNew();
                    reObj.set("costtype", reId);
                    reObj.set("costtypeattr", type);
                }

            }
        }
        //保存
        SaveServiceHelper.save(cadCosttypes);
    }


    /**
     * This maps each id to its type for tagging new relation rows. Ids the query does not find are
     * missing from the map, so their rows get a null attribute.
     */
    private Map<Long, String> getAttrMap(Set<Long> idSet) {
        Map<Long, String> map = new HashMap<>(5);
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,type", new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong("id"), dynamicObject.getString("type"));
        }
        return map;
    }


    /**
     * 清除成本类型
     *
     * @param id
     */
    private void clearRelationType(Long id, Set<Long> simulationCostSet) {
        // The record is reloaded from the database, so the rows cleared here are the ones that
        // were saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "cad_costtype");
        DynamicObjectCollection relationTypes = dynamicObject.getDynamicObjectCollection("costtypeentry");
        Set<Long> reIds = new HashSet<>(10);
        for (DynamicObject relationType : relationTypes) {
            long reId = relationType.getLong("costtype.id");
            // Rows without a cost type are ignored.
            if (CadEmptyUtils.isEmpty(reId)) {
                continue;
            }
            reIds.add(reId);
        }
        if (!CadEmptyUtils.isEmpty(reIds)) {
            DynamicObject[] cadCosttypes = BusinessDataServiceHelper.load(reIds.toArray(), MetadataServiceHelper.getDataEntityType("cad_costtype"));
            for (DynamicObject cadCosttype : cadCosttypes) {
                DynamicObjectCollection entryCol = cadCosttype.getDynamicObjectCollection("costtypeentry");
                // Partners of type "1" keep their rows for now; they are rebuilt later by
                // dealSimulationCostType. Every other partner loses all its relation rows, not
                // just the row pointing at this record.
                if ("1".equals(cadCosttype.getString("type"))) {//模拟成本去除关联的数据
                    simulationCostSet.add(cadCosttype.getLong("id"));
                } else {
                    entryCol.clear();
                }
            }
            //保存
            SaveServiceHelper.save(cadCosttypes);
        }
        // Partners are saved before the record's own relation rows are emptied and saved.
        relationTypes.clear();
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


}
