/*
 * Backs the form that maps a business bill's profit center fields to the source fields they are
 * filled from. When a business bill is picked, it lists every field on that bill that points to
 * bd_profitcenter as one entry row, each with six preset source sub-rows. Clicking a key field
 * opens a modal field-tree picker; its result returns through closedCallBack under the clicked
 * column's name and is written back into the current entry or sub-entry row. Editing a key field
 * clears the fields that depend on it, and saving drops sub-rows that still have no source field.
 */
package kd.bd.macc.formplugin.profitcenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.formplugin.profitcenter.strategy.MetaHelper;
import kd.bd.macc.formplugin.profitcenter.strategy.SelectParams;
import kd.bd.macc.formplugin.profitcenter.strategy.TypeSelectStrategy;
import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterFieldEditPlugin extends AbstractBillPlugIn {

    private final static Log logger = LogFactory.getLog(ProfitCenterFieldEditPlugin.class);
    /**
     * Form id of the modal field-tree picker opened by readyColsTreePage.
     */
    private final static String CAD_COLSTREE_SELECT = "bd_colstree_select";

    /**
     * Field and entity keys shared by the model, the view and the picker. The close-callback
     * action id is one of the display-name keys (PFFIELDNAME, SOURCEBDNAME, SOURCEPFNAME), which
     * is how closedCallBack knows which column a picker result belongs to.
     */
    private final static String BUSINESSBILL = "businessbill";
    private final static String BD_PROFITCENTER = "bd_profitcenter";
    private final static String PFFIELDNAME = "pffieldname";
    private final static String PFFIELDKEY = "pffieldkey";
    private final static String SOURCEBDNAME = "sourcebdname";
    private final static String SOURCEBDFIELD = "sourcebdfield";
    private final static String SOURCEBDTYPE = "sourcebdtype";
    private final static String SOURCEPFNAME = "sourcepfname";
    private final static String SOURCEPFFIELD = "sourcepffield";
    private final static String ENTRYENTITY = "entryentity";
    private final static String SUBENTRYENTITY = "subentryentity";
    private final static String BD_PROFITCENTERFIELDMAP = "bd_profitcenterfieldmap";
    private final static String BOS_ORG = "bos_org";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the three key columns get click handling; the display-name columns are filled from
        // the picker result.
        this.addClickListeners(PFFIELDKEY, SOURCEBDFIELD, SOURCEPFFIELD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Each key column opens the picker under its paired name column, so that the callback id
        // matches a branch in closedCallBack.
        if (PFFIELDKEY.equals(key)) {
            clickField(PFFIELDNAME, null);
        }
        if (SOURCEBDFIELD.equals(key)) {
            clickField(SOURCEBDNAME, null);
        }
        if (SOURCEPFFIELD.equals(key)) {
            // The profit center field on the source base data can only be picked after the current
            // sub-row has a base data type, which the SOURCEBDNAME callback stores in
            // SOURCEBDTYPE.
            IDataModel model = this.getModel();
            int subindex = model.getEntryCurrentRowIndex(SUBENTRYENTITY);
            int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
            String billtype =  (String) model.getValue(SOURCEBDTYPE, subindex, index);
            if (StringUtils.isEmpty(billtype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择基础资料名称。", "ProfitCenterFieldEditPlugin_0", "bd-macc-formplugin", new Object[0]));
                return;
            }
            // A bos_org source needs no value field, so the picker is not opened.
            if (BOS_ORG.equals(billtype)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前行对应的基础资料是业务单元字段，不需要配置取值字段。", "ProfitCenterFieldEditPlugin_1", "bd-macc-formplugin", new Object[0]));
                return;
            }
            // Passing the base data type makes clickField build the tree from that entity rather
            // than from the business bill.
            clickField(SOURCEPFNAME, billtype);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        String closeKey = e.getActionId();
        // A null or empty array, or an empty first element, means nothing was selected and the
        // rows stay unchanged.
        JSONArray data = parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        JSONObject info = data.getJSONObject(0);
        if (info == null || info.isEmpty()) {
            return;
        }
        try {
            // Both row indexes are read before init mode starts. Header-level entry rows use only
            // index, and sub-entry fields use subindex within index.
            int index = model.getEntryCurrentRowIndex(ENTRYENTITY);
            int subindex = model.getEntryCurrentRowIndex(SUBENTRYENTITY);
            // propertyChanged clears these same columns when their keys change, so the writes
            // below are bracketed by beginInit/endInit. endInit sits in finally so the model
            // leaves init mode even if a write throws.
            model.beginInit();
            if (PFFIELDNAME.equals(closeKey)) {
                String fieldKey = getStringFromJson(info, "id");
                model.setValue(PFFIELDNAME, getStringFromJson(info, "text"), index);
                model.setValue(PFFIELDKEY, fieldKey, index);
                this.getView().updateView(PFFIELDNAME, index);
                this.getView().updateView(PFFIELDKEY, index);
            } else if (SOURCEBDNAME.equals(closeKey)) {
                // The field is looked up on the business bill's metadata by its id, using only the
                // last dotted segment of the chosen key.
                String businessBillId = this.getModel().getDataEntity().getString(BUSINESSBILL + ".id");
                String sourceField = getStringFromJson(info, "id");
                model.setValue(SOURCEBDNAME, getStringFromJson(info, "text"), subindex, index);
                model.setValue(SOURCEBDFIELD, sourceField, subindex, index);
                IDataEntityProperty fieldType = this.getFieldType(businessBillId, sourceField);
                // When the chosen source field is base data, its target entity is stored as
                // SOURCEBDTYPE, and that entity's first profit center field is offered as the
                // default. For example, a material field whose entity has a profit center field in
                // an entry gets "entry.pc" as the key and the matching display path as the name.
                // If the source field is not base data, SOURCEBDTYPE and the profit center columns
                // are left as they were.
                if (fieldType instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) fieldType;
                    String baseEntityId = basedataProp.getBaseEntityId();
                    model.setValue(SOURCEBDTYPE, baseEntityId, subindex, index);
                    this.getView().updateView(SOURCEBDTYPE, subindex, index);
                    Tuple2<String, String> tuple2 = getBaseDataField(baseEntityId);
                    if (tuple2 != null) {
                        model.setValue(SOURCEPFNAME, tuple2.t2, subindex, index);
                        model.setValue(SOURCEPFFIELD, tuple2.t1, subindex, index);
                        this.getView().updateView(SOURCEPFNAME, subindex, index);
                        this.getView().updateView(SOURCEPFFIELD, subindex, index);
                    } else {
                        model.setValue(SOURCEPFNAME, "", subindex, index);
                        model.setValue(SOURCEPFFIELD, "", subindex, index);
                        this.getView().updateView(SOURCEPFNAME, subindex, index);
                        this.getView().updateView(SOURCEPFFIELD, subindex, index);
                    }
                }
                this.getView().updateView(SOURCEBDNAME, subindex, index);
                this.getView().updateView(SOURCEBDFIELD, subindex, index);
            } else if (SOURCEPFNAME.equals(closeKey)) {
                String fieldKey = getStringFromJson(info, "id");
                model.setValue(SOURCEPFNAME, getStringFromJson(info, "text"), subindex, index);
                model.setValue(SOURCEPFFIELD, fieldKey, subindex, index);
                this.getView().updateView(SOURCEPFNAME, subindex, index);
                this.getView().updateView(SOURCEPFFIELD, subindex, index);
            }
        } finally {
            model.endInit();
        }
    }

    private String getStringFromJson(JSONObject json, String key) {
        // Returns null when the key is missing or reading it throws; the error is only logged, so
        // callers may write null into the model.
        String res = null;
        try {
            res = json.getString(key);
        } catch (Exception ex) {
            logger.error("解析JSON数据出错", ex);
        }
        return res;
    }


    private IDataEntityProperty getFieldType(String entityNumber, String fieldKey) {
        // Keeps only the last dotted segment because getAllFields is looked up by bare field name.
        // "entryentity.material" becomes "material", and "material" stays as it is.
        String[] split = fieldKey.split("\\.");
        fieldKey = split.length == 1 ? split[0] : split[split.length - 1];
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A null result also results when the field is not found; closedCallBack then skips the
        // base data handling.
        if (mainEntityType == null) {
            return null;
        }
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        return allFields.get(fieldKey);
    }

    private Tuple2<String, String> getBaseDataField(String entityNumber) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntityType == null) {
            return null;
        }
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // Returns the first field in map iteration order that references bd_profitcenter. If there
        // are several, the others are ignored, and null is returned when there are none.
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            if (value instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) value;
                String baseEntityId = basedataProp.getBaseEntityId();
                if (StringUtils.isNotEmpty(baseEntityId) && baseEntityId.equals(BD_PROFITCENTER)) {
                    return getBaseDataFieldName(basedataProp);
                }
            }
        }
        return null;
    }

    // Builds the dotted key path and display path, prefixed with the entry and sub-entry names when nested
    private static Tuple2<String, String> getBaseDataFieldName(BasedataProp basedataProp) {
        IDataEntityType parentProp = basedataProp.getParent();
        StringBuilder exFileds = new StringBuilder();
        StringBuilder exFiledNames = new StringBuilder();
        // A header field has a parent that is not an EntryType and gets no prefix. A field in an
        // entry gets "entry.", and one in a sub-entry gets "entry.subentry.". The display path is
        // built the same way from display names.
        if (parentProp instanceof EntryType) {
            IDataEntityType grandParent = parentProp.getParent();
            if (grandParent instanceof EntryType) {
                exFileds.append(grandParent.getName());
                exFileds.append('.');
                exFiledNames.append(grandParent.getDisplayName().toString());
                exFiledNames.append('.');
            }
            exFileds.append(parentProp.getName());
            exFileds.append('.');
            exFiledNames.append(parentProp.getDisplayName().toString());
            exFiledNames.append('.');
        }
        exFileds.append(basedataProp.getName());
        exFiledNames.append(basedataProp.getDisplayName().toString());
        return new Tuple2<>(exFileds.toString(), exFiledNames.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        switch (proName) {
            case BUSINESSBILL:
                // Changing the business bill discards every mapping row, because those rows
                // describe the previous bill's fields. They are then rebuilt from the new bill,
                // and a cleared bill leaves the grid empty.
                this.getModel().deleteEntryData(ENTRYENTITY);
                DynamicObject businessBill = this.getModel().getDataEntity().getDynamicObject(BUSINESSBILL);
                if (businessBill != null) {
                    this.getModel().setValue("name", businessBill.getString("name"));
                    addPrefitCenterField(businessBill);
                }
                break;
            // Any change to a key column clears that column and the columns that depend on it.
            // Picker results are written during init mode inside closedCallBack.
            case PFFIELDKEY:
            case SOURCEBDFIELD:
            case SOURCEPFFIELD:
                this.clearSourceField(e, proName);
                break;
            default:
                break;
        }
    }

    private void addPrefitCenterField(DynamicObject businessBill) {
        if (businessBill == null) {
            return;
        }
        // Metadata is resolved by the bill's id here, while clickField resolves it by number.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(businessBill.getString("id"));
        if (mainEntityType == null) {
            return;
        }
        // Clears the collection directly because afterBindData calls this without the
        // deleteEntryData that the BUSINESSBILL branch performs first.
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        entryentity.clear();
        this.getModel().beginInit();
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            IDataEntityProperty value = entry.getValue();
            // One entry row is created for each bd_profitcenter field found on the bill, in map
            // iteration order, and each row is marked required.
            if (value instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) value;
                String baseEntityId = basedataProp.getBaseEntityId();
                if (StringUtils.isNotEmpty(baseEntityId) && baseEntityId.equals(BD_PROFITCENTER)) {
                    Tuple2<String, String> tuple2 = getBaseDataFieldName(basedataProp);
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set(PFFIELDNAME, tuple2.t2);
                    dynamicObject.set(PFFIELDKEY, tuple2.t1);
                    dynamicObject.set("pfrequired", Boolean.TRUE);
                    DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
                    // The six sub-rows carry only a source name label; their fields stay empty
                    // until the user picks one. Rows still without a field are removed at save in
                    // beforeDoOperation.
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("WBS", "ProfitCenterFieldEditPlugin_3", "bd-macc-formplugin", new Object[0]));
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("项目", "ProfitCenterFieldEditPlugin_4", "bd-macc-formplugin", new Object[0]));
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("产品线", "ProfitCenterFieldEditPlugin_5", "bd-macc-formplugin", new Object[0]));
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("物料", "ProfitCenterFieldEditPlugin_6", "bd-macc-formplugin", new Object[0]));
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("成本中心", "ProfitCenterFieldEditPlugin_7", "bd-macc-formplugin", new Object[0]));
                    subentryentity.addNew().set(SOURCEBDNAME, ResManager.loadKDString("业务单元", "ProfitCenterFieldEditPlugin_8", "bd-macc-formplugin", new Object[0]));
                }
            }
        }
        // The rows were added straight to the data collection inside init mode, so both grids are
        // refreshed explicitly afterwards.
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getView().updateView(SUBENTRYENTITY);
    }

    private void clearSourceField(PropertyChangedArgs e, String proName) {
        this.getModel().beginInit();
        ChangeData[] data = e.getChangeSet();
        // Each change entry is handled at its own row index, so a multi-row change clears every
        // affected row.
        for (int i = 0; i < data.length; i++) {
            ChangeData changeData = data[i];
            int rowIndex = changeData.getRowIndex();
            // A profit center key change empties only its own name and key.
            if (PFFIELDKEY.equals(proName)) {
                this.getModel().setValue(PFFIELDNAME, null, rowIndex);
                this.getModel().setValue(PFFIELDKEY, null, rowIndex);
                this.getView().updateView(PFFIELDNAME, rowIndex);
                this.getView().updateView(PFFIELDKEY, rowIndex);
            } else if (SOURCEBDFIELD.equals(proName)) {
                this.getModel().setValue(SOURCEBDNAME, null, rowIndex);
                this.getModel().setValue(SOURCEBDFIELD, null, rowIndex);
                this.getModel().setValue(SOURCEBDTYPE, null, rowIndex);
                this.getView().updateView(SOURCEBDNAME, rowIndex);
                this.getView().updateView(SOURCEBDFIELD, rowIndex);
                this.getView().updateView(SOURCEBDTYPE, rowIndex);
            }
            // Both a source field change and a source-side profit center field change clear the
            // source-side profit center columns.
            if (SOURCEPFFIELD.equals(proName) || SOURCEBDFIELD.equals(proName)) {
                this.getModel().setValue(SOURCEPFNAME, null, rowIndex);
                this.getModel().setValue(SOURCEPFFIELD, null, rowIndex);
                this.getView().updateView(SOURCEPFNAME, rowIndex);
                this.getView().updateView(SOURCEPFFIELD, rowIndex);
            }
        }
        this.getModel().endInit();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only a new record preselects the bill passed as the businessbill custom parameter. The
        // bill is skipped if a bd_profitcenterfieldmap record for it already exists, so no second
        // mapping is started for the same bill, and the field stays empty.
        if (OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            Object businessBill = formShowParameter.getCustomParam(BUSINESSBILL);
            if (businessBill instanceof String) {
                QFilter filter = new QFilter(BUSINESSBILL, "=", (String) businessBill);
                if (!QueryServiceHelper.exists(BD_PROFITCENTERFIELDMAP, filter.toArray())) {
                    this.getModel().setValue(BUSINESSBILL, businessBill);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            // A new record gets a generated string id as its number when none was entered.
            String number = (String) this.getModel().getValue("number");
            if (StringUtils.isEmpty(number)) {
                this.getModel().setValue("number", ID.genStringId());
            }
            // A bill already on the new record gets its name copied and its rows generated. This
            // covers data bound without passing through propertyChanged.
            Object bussinessBill = this.getModel().getDataEntity().get(BUSINESSBILL);
            if (bussinessBill instanceof DynamicObject) {
                this.getModel().setValue("name", ((DynamicObject) bussinessBill).getString("name"));
                addPrefitCenterField((DynamicObject) bussinessBill);
            }
        }
    }

    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        JSONArray datas;
        Object data = evt.getReturnData();
        try {
            // The picker is expected to return a JSON array string; a non-string return fails the
            // cast and is reported with the same message. A parse failure raises a KDBizException
            // that carries the parser message and the raw return data.
            datas = JSON.parseArray((String) data);
        } catch (Exception ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s。", "ProfitCenterFieldEditPlugin_9", "bd-macc-formplugin", new Object[0]), ex.getMessage(), data));
        }
        return datas;
    }

    private void clickField(String keyCol, String sourcebillType) {
        IDataModel model = this.getModel();
        // Every picker needs the business bill, since the tree is built from its metadata unless a
        // base data type is supplied.
        DynamicObject businessBill = (DynamicObject) model.getValue(BUSINESSBILL);
        if (businessBill == null) {
            String tips = ResManager.loadKDString("业务对象为空，请先选择业务对象。", "ProfitCenterFieldEditPlugin_10", "bd-macc-formplugin", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }
        try {
            String sourcebillnumber = businessBill.getString("number");
            TypeSelectStrategy typeSelectStrategy=null;
            // The profit center picker is limited to bd_profitcenter fields on the bill. The
            // source-side profit center picker also shows sub info, and the base data picker has
            // no entity restriction.
            if (PFFIELDNAME.equals(keyCol)) {
                typeSelectStrategy=getTypeSelectStrategy(BD_PROFITCENTER,false);
            } else if (SOURCEPFNAME.equals(keyCol)) {
                typeSelectStrategy=getTypeSelectStrategy(BD_PROFITCENTER,true);
            } else {
                typeSelectStrategy=getTypeSelectStrategy(null,false);
            }
            String caption;
            if (PFFIELDNAME.equals(keyCol)) {
                caption = String.format(ResManager.loadKDString("请选择利润中心字段", "ProfitCenterFieldEditPlugin_11", "bd-macc-formplugin", new Object[0]));
            } else if (SOURCEBDNAME.equals(keyCol)) {
                caption = String.format(ResManager.loadKDString("请选择基础资料字段", "ProfitCenterFieldEditPlugin_12", "bd-macc-formplugin", new Object[0]));
            } else {
                caption = String.format(ResManager.loadKDString("请选择基础资料上对应的利润中心字段", "ProfitCenterFieldEditPlugin_13", "bd-macc-formplugin", new Object[0]));
            }
            // Only the SOURCEPFNAME path passes a type, switching the tree to the selected base
            // data entity.
            if (!StringUtils.isEmpty(sourcebillType)) {
                sourcebillnumber = sourcebillType;
            }
            SelectParams params = new SelectParams();
            MetaHelper metaHelper = new MetaHelper(typeSelectStrategy, sourcebillnumber);
            // Fields already mapped in other rows are passed as existing fields. Their keys are
            // reduced to their last segment to match the bare names the tree uses.
            if (PFFIELDNAME.equals(keyCol)) {
                DynamicObjectCollection fieldMap = this.getModel().getEntryEntity(ENTRYENTITY);
                Set<String> existFields = this.getExistFields(fieldMap, PFFIELDKEY);
                metaHelper.setExistFields(existFields);
            } else if (SOURCEBDNAME.equals(keyCol)) {
                // Profit center fields of the bill itself are excluded from the source selection
                Set<String> existFields = new HashSet<>(10);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourcebillnumber);
                if (mainEntityType != null) {
                    Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
                    for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                        IDataEntityProperty value = entry.getValue();
                        if (value instanceof BasedataProp) {
                            BasedataProp basedataProp = (BasedataProp) value;
                            String baseEntityId = basedataProp.getBaseEntityId();
                            if (StringUtils.isNotEmpty(baseEntityId) && baseEntityId.equals(BD_PROFITCENTER)) {
                                existFields.add(basedataProp.getName());
                            }
                        }
                    }
                }
                metaHelper.setExistFields(existFields);
            }
            // The tree is serialised into the params and handed to the picker as custom
            // parameters.
            String jsonTree = metaHelper.buildTree2JSON();
            params.setJsonTree(jsonTree);
            // keyCol becomes the callback action id that closedCallBack switches on.
            FormShowParameter fp = this.readyColsTreePage(params, new CloseCallBack(this, keyCol));
            fp.setCaption(caption);
            this.getView().showForm(fp);
        } catch (Exception ex) {
            logger.error("利润中心字段选择出错", ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private Set<String> getExistFields(DynamicObjectCollection fieldMap, String keyCol) {
        Set<String> existFields = new HashSet<>(10);
        // Empty keys are skipped, and dotted keys keep only their last segment, so "entry.pc" and
        // "pc" count as the same field.
        for (DynamicObject colMap : fieldMap) {
            String selectField = colMap.getString(keyCol);
            if (StringUtils.isNotEmpty(selectField)) {
                String[] splitKey = selectField.split("\\.");
                if (splitKey.length > 1) {
                    selectField = splitKey[splitKey.length - 1];
                }
                existFields.add(selectField);
            }
        }
        return existFields;
    }

    private  TypeSelectStrategy getTypeSelectStrategy(String entityNumber, boolean showSubInfo){
        // The BasedataProp is created only to carry the entity restriction into
        // TypeSelectStrategy. A null or empty entityNumber leaves it unrestricted.
        BasedataProp basedataProp=new BasedataProp();
        if(!StringUtils.isEmpty(entityNumber)){
            basedataProp.setBaseEntityId(entityNumber);
        }
        TypeSelectStrategy typeSelectStrategy = new TypeSelectStrategy(basedataProp);
        typeSelectStrategy.setUnLimitBaseData(false);
        typeSelectStrategy.setShowSubInfo(showSubInfo);
        return typeSelectStrategy;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The toolbar click is cancelled and replaced by a confirmation. The operation runs
            // only from confirmCallBack, keyed by the "enable" or "disable" callback id.
            case "bar_enable":
                this.getView().showConfirm( ResManager.loadKDString("启用配置，配置单据业务执行时将自动填充利润中心字段，是否继续？", "ProfitCenterFieldEditPlugin_14", "bd-macc-formplugin", new Object[0] ),
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("enable", this));
                evt.setCancel(true);
                break;
            case "bar_disable":
                this.getView().showConfirm(ResManager.loadKDString("禁用配置，单据的利润中心字段将停止自动填充服务，是否继续？", "ProfitCenterFieldEditPlugin_15", "bd-macc-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener("disable", this));
                evt.setCancel(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes result runs the operation; any other result leaves the record unchanged.
        if ("enable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("enable");
        } else if ("disable".equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            this.getView().invokeOperation("disable");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // Only save gets special handling, and every other operation passes through unchanged.
            case "save":
                // Drop source rows that have a name but no configured field
                boolean needView = false;
                // Works on the data collection directly, so removed sub-rows are gone before save
                // proceeds.
                DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
                for (DynamicObject dynamicObject : entryentity) {
                    DynamicObjectCollection subentryentity = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
                    // Rows are gathered first and removed after the loop so the collection is not
                    // modified while it is being iterated.
                    List<DynamicObject> clearDyn = new ArrayList<>();
                    for (DynamicObject subDynamicObject : subentryentity) {
                        String sourceBdName = subDynamicObject.getString(SOURCEBDNAME);
                        String sourceBdField = subDynamicObject.getString(SOURCEBDFIELD);
                        // A sub-row with a name but no field, such as an untouched preset row, is
                        // dropped. A row with neither name nor field is kept.
                        if (!StringUtils.isEmpty(sourceBdName)) {
                            if (StringUtils.isEmpty(sourceBdField)) {
                                clearDyn.add(subDynamicObject);
                            }
                        }
                    }
                    if (!clearDyn.isEmpty()){
                        needView = true;
                        subentryentity.removeAll(clearDyn);
                    }
                }
                // The grids are refreshed only when something was removed.
                if(needView){
                    this.getView().updateView(ENTRYENTITY);
                    this.getView().updateView(SUBENTRYENTITY);
                }
                break;

            default:
                break;
        }
    }

    private FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(CAD_COLSTREE_SELECT);
        // The picker receives the params as custom parameters and opens modally, returning its
        // result through the given callback.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

}
