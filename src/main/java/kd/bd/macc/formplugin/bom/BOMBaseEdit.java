/*
 * Drives the edit form of a bill-of-materials bill: it keeps the header product, the co-product
 * rows ("copentry") and the component rows ("entry") consistent as the user edits, and it
 * validates or vetoes some operations. Form events come in through afterCreateNewData,
 * afterBindData, propertyChanged, beforeDoOperation, afterDoOperation, beforeF7Select and
 * beforeClosed. These route into shared helpers that toggle whether auxiliary-property fields are
 * enabled or required, clear or set version fields, and filter F7 lookup lists. When the bill type
 * has "ispercent" set, row 0 of the co-product entry is kept as a locked copy of the header
 * product (type marker "10740"). Its output percent is mirrored to and from the header
 * "headoutputpercent". All state lives in the form's model and view, except the
 * "isIgnoreChangeListener" page-cache flag, which switches off field-change handling.
 */
package kd.bd.macc.formplugin.bom;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.macc.common.helper.BomRouterHelper;
import kd.bd.macc.common.helper.MaterialHelper;
import kd.bd.macc.common.utils.BOMVersionUtil;
import kd.bd.macc.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Registered as its own BeforeF7SelectListener in registerListener, so that the same instance
 * narrows lookup lists for version, material and configured-code fields.
 */
public class BOMBaseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener
{
	/**
	 * Property keys shared by the material handling below: a material's "masterid" points to its
	 * master record, and "baseunit" is read from the master when there is one, otherwise from the
	 * material itself.
	 */
	private static final String KEY_MASTERID = "masterid";
	private static final String KEY_MATERIAL = "material";
	private static final String KEY_BASEUNIT = "baseunit";
	/**
	 * @Description 根据操作执行编辑页面相关操作
	 * @param event 事件集合
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event)
	{
		super.afterDoOperation(event);
		// The null check comes after the super call, so the base class still sees a null event.
		if(event == null){return;}
		OperationResult or = event.getOperationResult();
		// A missing operation result counts as an empty error list and does not block the refresh
		// below.
		List evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
		// Any error or validation message means the operation did not fully succeed, so no form
		// state is refreshed.
		if(!DynamicObjDataUtil.isEmptyList(evInfoList)){return;}
		String opKey = event.getOperateKey();
		if(DynamicObjDataUtil.isEmptyString(opKey)){return;}
		// Only one of these branches runs per operation key. Unsubmit and unaudit return the bill
		// to an editable state, so loadData re-applies field rules and shows the entry buttons
		// again.
		if(opKey.equalsIgnoreCase("unsubmit") || opKey.equalsIgnoreCase("unaudit")){loadData();}
		else if(opKey.equalsIgnoreCase("submit")){updateVersionField();}
		else if(opKey.equalsIgnoreCase("delete"))
		{getView().setEnable(Boolean.TRUE,new String[] {"createorg","type","group","material","version","yieldrate","auxproperty","iscoproduct"});}
		else if("newcopentry".equals(opKey)||"deletecopentry".equals(opKey)||"insertentry_cop".equals(opKey)){isCopProduct(this.getModel());}
		// Runs after every successful operation with a non-empty key, matched or not, so the
		// percent-bill main-product row is re-checked after any save, submit, delete and so on.
		// Passing true keeps the header output percent and clears the dirty flag.
		insertMainMaterial(true);
	}
	
	/**
	 * After submit, the header version and every row's version cell are redrawn, since their
	 * values may have been set on the server side.
	 */
	private void updateVersionField()
	{
		getView().updateView("version");
		updateVersionField(getModel().getEntryEntity("entry"),"entryversion");
		updateVersionField(getModel().getEntryEntity("copentry"),"copentryversion");
	}
	
	/**
	 * Redraws one version column cell by cell; a null or empty collection is skipped.
	 */
	private void updateVersionField(DynamicObjectCollection coll,String versionField)
	{
		if(coll == null || coll.isEmpty()){return;}
		IFormView view = getView();
		for(int i = 0,size = coll.size();i < size;i++)
		{view.updateView(versionField,i);}
	}
	
	
	
	@Override
	public void afterCreateNewData(EventObject event)
	{
		super.afterCreateNewData(event);
		if(event == null){return;}
		if(!checkViewNotNull()){return;}
		// A new bill gets the same column visibility as a loaded one, chosen by whether its type
		// is a percent type.
		setOutputpercentControl();
	}
	
	/**
	 * 数据绑定之后
	 */
	@Override
	public void afterBindData(EventObject e)
	{
		// The order matters: loadData sets the field rules first, showConfigCode applies the
		// type's configured-code rule, and then insertMainMaterial fills row 0 from the header.
		if(!checkViewNotNull() ){return;}
		loadData();
		showConfigCode(getModel());
		setOutputpercentControl();
		insertMainMaterial(true);
		// Copies the header version and auxiliary property into row 0 again. setMainProductInfo
		// only writes when row 0 is the main-product row.
		if(isPercentBill()){
			this.setMainProductInfo("copentryversion", this.getModel().getValue("version"));
			this.setMainProductInfo("copentryauxproperty", this.getModel().getValue("auxproperty"));
		}
	}
	
	/**
	 * 执行操作之前行为处理
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		// The operation key is read from the event source, so this assumes every operation
		// reaching the plugin is a FormOperate.
		FormOperate operate = (FormOperate) args.getSource();
        // Recomputes the "iscoproduct" flag just before saving or submitting, so the stored flag
        // matches the current co-product rows.
        if("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())){
        	this.isCopProduct(this.getModel());
        }
		 // For percent bills, deleting a co-product row, or inserting one before it, is refused
		 // when any selected row is the main-product row. This keeps the main product pinned at
		 // row 0.
		 if(isPercentBill()&&("deletecopentry".equalsIgnoreCase(operate.getOperateKey())||"insertentry_cop".equalsIgnoreCase(operate.getOperateKey())))
	        {
			 EntryGrid entryGrid = (EntryGrid) this.getControl("copentry");
	        	int[] selectRows = entryGrid.getSelectRows();
	        	// Every selected row is checked, so the cancel takes effect even if the main row
	        	// is only one of several selections; a tip is shown for each main row found.
	        	for(int index:selectRows){
	        		String bomtype =  (String)this.getModel().getValue("copentrytype",index);
	        		if("10740".equals(bomtype)){
	        			if("deletecopentry".equals(operate.getOperateKey())){
	        				this.getView().showTipNotification(ResManager.loadKDString("主产品不允许删除。", "BOMTplEdit_88", "bd-sbd-formplugin", new Object[0]));
	        			}else{
	        				this.getView().showTipNotification(ResManager.loadKDString("主产品前不允许插入行。", "BOMTplEdit_89", "bd-sbd-formplugin", new Object[0]));
	        			}
	        			args.setCancel(true);
	        		}
	        	}
	        }
		 
		// A percent bill cannot be saved, submitted or audited unless the header output percent is
		// strictly positive. For example, 0 or -5 cancels the operation, while 0.01 passes.
		if(this.isPercentBill()&&("save".equalsIgnoreCase(operate.getOperateKey())||"audit".equalsIgnoreCase(operate.getOperateKey())||"submit".equalsIgnoreCase(operate.getOperateKey()))){
			BigDecimal headoutputpercent = (BigDecimal)this.getModel().getValue("headoutputpercent");
			if(headoutputpercent.compareTo(BigDecimal.ZERO)<=0){
				this.getView().showTipNotification(ResManager.loadKDString("主产品产出比例必须大于0。", "BOMTplEdit_87", "bd-sbd-formplugin", new Object[0]));
				 args.setCancel(true);
			}
		}
	}
	
	/**
	 * Reverse of the header-to-row copy in insertMainMaterial: an edit of row 0's output percent
	 * is written back to the header. A null row value leaves the header unchanged.
	 */
	private void updateOutputpercent(){
		BigDecimal entryvalue =  (BigDecimal)this.getModel().getValue("outputpercent",0);
		if(entryvalue!=null){
		   this.getModel().setValue("headoutputpercent",entryvalue);
		}
	}
	
	/**
	 * True only when the selected bill type has its "ispercent" flag set. A missing type, or any
	 * exception while reading it, counts as false, so callers never need their own guard.
	 */
	private boolean isPercentBill(){
		try{
			DynamicObject type = (DynamicObject)this.getModel().getValue("type");
			if(type!=null && type.getBoolean("ispercent")){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Keeps row 0 of the co-product entry as the main-product row for percent bills; it does
	 * nothing for other types. isView=true is used for refreshes (keep the header output percent
	 * and leave the form clean), false for user edits (reset the percent to 100).
	 */
	private void insertMainMaterial(boolean isView){
		if(this.isPercentBill()){
			// Redraws the entry first so that any rows added by an earlier model change are
			// visible before the row-0 check.
			this.getView().updateView("copentry");
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObject matobj = dataEntity.getDynamicObject("material");
			DynamicObjectCollection copentryentry = dataEntity.getDynamicObjectCollection("copentry");
			// A new row is inserted at index 0 when the first row is not marked "10740" or when
			// the entry is empty. Existing rows shift down by one, so the old row 0 becomes row 1.
			if(copentryentry!=null&&copentryentry.size()>0){
				DynamicObject copentryitem = copentryentry.get(0);
				if(copentryitem!=null&&!"10740".equals(copentryitem.getString("copentrytype"))){
					this.getModel().insertEntryRow("copentry", 0);
				}
			}else this.getModel().insertEntryRow("copentry", 0);
			// Bill type and creating organization are read once here and passed to every per-row
			// auxiliary-property check below.
			DynamicObject typeObj = this.getModel().getValue("type") == null ? null
					: (DynamicObject) this.getModel().getValue("type");
			DynamicObject createOrgObj = this.getModel().getValue("createorg") == null ? null
					: (DynamicObject) this.getModel().getValue("createorg");
			// Re-read after the possible insertion, so that the loop covers the new row 0 and the
			// shifted rows.
			copentryentry = dataEntity.getDynamicObjectCollection("copentry");
			for(int index = 0 ;index<copentryentry.size();index++){
				DynamicObject copEntryDO = copentryentry.get(index);
				if (copEntryDO != null) {
					DynamicObject copEntryMaterialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO,
							"copentrymaterial");

					if (copEntryMaterialDO != null) {
						// Enable and required states for each row's auxiliary property follow that
						// row's material, under the current type and organization. Rows without a
						// material are left unchanged.
						boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(copEntryMaterialDO, typeObj, createOrgObj);
						setAuxpEnble(this.getView(), this.getModel(), isAuxpEnable, index, "copentryauxproperty");

						boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(copEntryMaterialDO, typeObj,
								createOrgObj);
						setAuxpMustInput(this.getView(), this.getModel(), isAuxpMustInput, index, "copentryauxproperty", false);
					}
				}
			}
			
			// Row 0 is filled in and locked only when the header has a product. Without one, an
			// inserted row stays blank and editable.
			if(matobj!=null){
				// Row 0 gets fixed, far-apart valid and invalid dates, converted at the start of
				// day in the server's default time zone, so the main product is never outside its
				// validity range.
				LocalDate localDate=LocalDate.of(2000, 1, 1);
				Date validDate = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
				localDate=LocalDate.of(2999, 12, 31);
				Date invalidDate = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
				// Setting the type marker first makes the later setMainProductInfo calls write to
				// row 0, because they check this marker.
				this.getModel().setValue("copentrytype","10740",0);
				this.getModel().setValue("copentrymaterial",matobj,0);
				// On refresh, the saved header percent is shown in row 0. After a user change of
				// material or type, row 0 starts at 100 instead.
				if(isView){
				   this.getModel().setValue("outputpercent",dataEntity.getBigDecimal("headoutputpercent"),0);
				}else
				   this.getModel().setValue("outputpercent",BigDecimal.valueOf(100),0);
				this.getModel().setValue("copentryvaliddate",validDate,0);
				this.getModel().setValue("copentryinvaliddate",invalidDate,0);
				this.setMainProductInfo("copentryversion", this.getModel().getValue("version"));
				this.setMainProductInfo("copentryauxproperty", this.getModel().getValue("auxproperty"));
				// Every main-product field on row 0 is disabled, so those values can only change
				// through the header fields they mirror.
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentrytype"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentrymaterial"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryprocessseq"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryoperationnum"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryversion"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryremark"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryoperation"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryauxproperty"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryvaliddate"});
				this.getView().setEnable(Boolean.FALSE, 0, new String[]{"copentryinvaliddate"});
				// Only a refresh clears the dirty flag. A user edit (isView=false) leaves the bill
				// marked as changed, so that closing it can still warn.
				if(isView){
				    this.getModel().setDataChanged(false);
				}
			}
			
		}
	}
	
	
	/**
	 * Percent bills show the output-percent column and hide the quantity and change-number
	 * columns; every other type gets the opposite layout.
	 */
	private void setOutputpercentControl(){
		if(isPercentBill()){
			this.getView().setVisible(true, new String[] { "outputpercent"});
			this.getView().setVisible(false, new String[] { "copentryqty"});
			this.getView().setVisible(false, new String[] { "copentryecnno"});
		}else{
			this.getView().setVisible(false, new String[] { "outputpercent"});
			this.getView().setVisible(true, new String[] { "copentryqty"});
			this.getView().setVisible(true, new String[] { "copentryecnno"});
		}
	}
	
	/**
	 * 刷新辅助属性控制，并根据单据状态设置分录按钮是否可见
	 */
	private void loadData()
	{
		// Re-applies field rules from the current model: header auxiliary property, entry button
		// visibility by status, version requirement, the co-product flag, and per-row auxiliary
		// properties.
		IFormView fv = getView();IDataModel dm = getModel();
		DynamicObject typeObj = dm.getValue("type") == null ? null
				: (DynamicObject) dm.getValue("type");
		DynamicObject createOrgObj = dm.getValue("createorg") == null ? null
				: (DynamicObject) dm.getValue("createorg");
		boolean isAuxpEnable = BomRouterHelper.isAuxpEnable((DynamicObject) dm.getValue("material"), typeObj,
				createOrgObj);
		// A row index of -1 selects the header-field form of the helpers. Passing false for
		// isResetVal keeps existing values when a bill is loaded.
		setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
		boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput((DynamicObject) dm.getValue("material"), typeObj,
				createOrgObj);
		setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty",false);
		// A missing status counts as "A". Status "B" or "C" hides the add, insert and delete
		// buttons of both entries; any other status shows them.
		String status = DynamicObjDataUtil.getDataModelStringData(dm,"status","A");
		if(status.equals("B") || status.equals("C")){
			fv.setVisible(Boolean.FALSE,new String[] {"acptbi_entry_new","acptbi_entry_delete","acptbi_entry_insert","acptbi_copentry_new","acptbi_copentry_insert","acptbi_copentry_delete"});
		} else {
			fv.setVisible(Boolean.TRUE,new String[] {"acptbi_entry_new","acptbi_entry_delete","acptbi_entry_insert","acptbi_copentry_new","acptbi_copentry_insert","acptbi_copentry_delete"});
		}
		// The boolean result is not used here; only the side effect of un-requiring the version
		// field when it is not needed matters.
		setBOMVersionMustInput(DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"material"),
				DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"type"));
		// The co-product flag is recomputed from the rows on every load, so a stored value that no
		// longer matches the rows is corrected.
		isCopProduct(dm);
		DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
		int copEntryDOCSize = DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0 : copEntryDOC.size();
		// The loop only runs for non-percent bills. For percent bills, insertMainMaterial already
		// applies these co-product row rules.
		for (int index = 0; index < copEntryDOCSize && !this.isPercentBill(); index++) {
			DynamicObject copEntryDO = copEntryDOC.get(index);

			if (copEntryDO != null) {
				DynamicObject copEntryMaterialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO,
						"copentrymaterial");
				isAuxpEnable = BomRouterHelper.isAuxpEnable(copEntryMaterialDO, typeObj, createOrgObj);
				setAuxpEnble(fv, dm, isAuxpEnable, index, "copentryauxproperty");
				isAuxpMustInput = BomRouterHelper.isAuxpMustInput(copEntryMaterialDO, typeObj, createOrgObj);
				setAuxpMustInput(fv, dm, isAuxpMustInput, index, "copentryauxproperty",false);
			}
		}
		DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
		int entryDOCSize = DynamicObjDataUtil.isEmptyList(entryDOC) ? 0 : entryDOC.size();
		// Component rows get their auxiliary-property rules whatever the bill type.
		for (int index = 0; index < entryDOCSize; index++) {
			DynamicObject entryDO = entryDOC.get(index);
			if (entryDO != null) {
				DynamicObject entryMaterialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO,
						"entrymaterial");
				isAuxpEnable = BomRouterHelper.isAuxpEnable(entryMaterialDO, typeObj, createOrgObj);
				setAuxpEnble(fv, dm, isAuxpEnable, index, "entryauxproperty");
				isAuxpMustInput = BomRouterHelper.isAuxpMustInput(entryMaterialDO, typeObj, createOrgObj);
				setAuxpMustInput(fv,dm, isAuxpMustInput, index, "entryauxproperty",false);
			}
		}
	}
	
	/**
	 * Sets "iscoproduct" to true when at least one co-product row has a material and is not the
	 * main-product row. For example, rows [main "10740" with material, another row with material]
	 * give true, while a lone main row gives false.
	 */
	private void isCopProduct(IDataModel dm)
	{
		boolean isProduct = false;
		DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
		if (!copEntryCol.isEmpty()) {
			for (int i = 0; i < copEntryCol.size(); i++) {
				DynamicObject copEntryObj = copEntryCol.get(i);
				DynamicObject copEntryMaterial = copEntryObj.getDynamicObject("copentrymaterial");
				String protype = copEntryObj.getString("copentrytype");
				// The loop stops at the first match. Rows without a material never count, so blank
				// rows do not make the bill a co-product bill.
				if (copEntryMaterial != null && !"10740".equals(protype)) {
					isProduct = true;
					break;
				}
			}
		}
		// Written on every call, so an empty entry resets the flag to false.
		dm.setValue("iscoproduct",isProduct);
	}
	
	/**
	 * 面板字段发生变化后触发
	 * @param event 事件集
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event)
	{
		// The null check runs before the super call here, so a null event is not passed to the
		// base class.
		if(event == null){return;}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ?null:dataEntityProperty.getName();
		if(DynamicObjDataUtil.isEmptyString(propertyName)){return;}
		ChangeData[] changeDatas = event.getChangeSet();
		for(ChangeData changeData : changeDatas)
		{
			Object oldObject = changeData.getOldValue();
			Object newObject = changeData.getNewValue();
			// A change whose old and new values print the same, ignoring case, is skipped. Two
			// null sides, or one null side, still count as a change.
			if(oldObject != null && newObject != null)
			{
				if(oldObject.toString().equalsIgnoreCase(newObject.toString()))
				{continue;}
			}
			// Each entry in the change set goes through the field dispatcher below. The ChangeData
			// itself is passed as the value, so the dispatcher can read the row, the old value and
			// the new value.
			propertyChanged(propertyName,changeData);
		}
		// Percent-bill syncing runs once per event, after the per-change handling, so the header
		// and row-0 values it reads are already updated.
		if(this.isPercentBill()){
			if("material".equalsIgnoreCase(propertyName)){
				insertMainMaterial(false);
			}else if("version".equalsIgnoreCase(propertyName)){
				 this.setMainProductInfo("copentryversion", this.getModel().getValue("version"));
			}else if("auxproperty".equalsIgnoreCase(propertyName)){
				this.setMainProductInfo("copentryauxproperty", this.getModel().getValue("auxproperty"));
			}else if("type".equalsIgnoreCase(propertyName)){
				this.setOutputpercentControl();
				insertMainMaterial(false);
			}else if("outputpercent".equalsIgnoreCase(propertyName)){
				// Only a change on row 0, the main-product row, is copied back to the header. The
				// row index is taken from the first change in the set.
				if(changeDatas!=null&&changeDatas.length>0){
					int rowIndex = changeDatas[0].getRowIndex();
					if(rowIndex==0){
						this.updateOutputpercent();
					}
				}
			}
		}
		
		
	}
	
	/**
	 * 首行为主产品时，将表头值同步到该行
	 * @param propkey 产联分录字段名
	 * @param propvalue 字段值
	 */
	private void setMainProductInfo(String propkey,Object propvalue){
		// Reads row 0's type marker at call time, so a call made before the main row exists writes
		// nothing.
		String copentrytype = (String) this.getModel().getValue("copentrytype",0);
		if("10740".equals(copentrytype)){
		    this.getModel().setValue(propkey, propvalue,0);
		}
	}
	
	/**
	 * 产品变更
	 * @param fv
	 * @param dm
	 * @param propertyOldValuePK
	 * @param propertyValuePK
	 * @param propertyValueDO
	 */
	private void proMaterialChanged(IFormView fv,IDataModel dm,
			Long propertyOldValuePK,Long propertyValuePK,DynamicObject propertyValueDO)
	{
		// Handles a new header product: recomputes the header auxiliary property with clearing on,
		// then sets or clears the version depending on whether versions apply.
		DynamicObject createOrgObj = dm.getValue("createorg") == null ? null
				: (DynamicObject) dm.getValue("createorg");
		boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(propertyValueDO, 
				(DynamicObject) dm.getValue("type"),createOrgObj);
		setAuxpEnble(fv,dm, isAuxpEnable, -1, "auxproperty");
		boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(propertyValueDO, 
				(DynamicObject) dm.getValue("type"),createOrgObj);
		setAuxpMustInput(fv,dm, isAuxpMustInput, -1, "auxproperty",true);
		boolean isVersion = setBOMVersionMustInput(propertyValueDO,DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "type"));
		// A new product PK above 0 requires an actual selection, because the dispatcher uses -1
		// for no value. When versions apply, a version is fetched or created for the whole bill;
		// otherwise the version is cleared.
		if(propertyValuePK > 0 && isVersion)
		{
			Object masterid = DynamicObjDataUtil.getDynamicObjectData(propertyValueDO,KEY_MASTERID);
			DynamicObject initVersion = null;
			// A version is only looked up when the product's master reference is a full object.
			// Otherwise the version becomes 0 rather than null.
			if(masterid instanceof DynamicObject) {
				initVersion = BOMVersionUtil.createAndGetBomVersion(dm.getDataEntity(true), false,
						null);
			}
			// The version is set inside beginInit/endInit so that no change event fires for it.
			// updateView is then needed because the view is not refreshed automatically.
			dm.beginInit();
			dm.setValue("version", initVersion == null ? Long.valueOf(0) : initVersion.get("id"));
			dm.endInit();
			fv.updateView("version");
		}else
		{
			// Without a selected product, or when versions do not apply, the version is cleared
			// through a normal setValue, so change handling runs for "version".
			dm.setValue("version", null);
		}
	}
	
	/**
	 * 产品产出物料变更
	 * @param fv
	 * @param dm
	 * @param rowIndex
	 * @param propertyOldValuePK
	 * @param propertyValuePK
	 * @param propertyValueDO
	 */
	private void copMaterialChanged(IFormView fv,IDataModel dm,Integer rowIndex,
			Long propertyOldValuePK,Long propertyValuePK,DynamicObject propertyValueDO)
	{
		// A header-level change (row -1) has no co-product row to update.
		if(rowIndex < 0)
		{return;}
		// The unit comes from the material's master record when present, else from the material. A
		// missing unit id is written as 0.
		DynamicObject materialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO,KEY_MASTERID);
		DynamicObject mftUnitDO = materialDO == null ? DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO,KEY_BASEUNIT)
				: DynamicObjDataUtil.getDynamicObjectDynamicObjectData(materialDO,KEY_BASEUNIT);
		String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO,"id");
		// Any id string must be numeric here, because Long.parseLong throws on other text.
		Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0L : Long.parseLong(mftUnitIDStr);
		dm.setValue("copentryunit",mftUnitID,rowIndex.intValue());
		Object typeObj = dm.getValue("type");
		DynamicObject type = typeObj == null ? null : (DynamicObject)typeObj;
		DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
		boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(propertyValueDO,type,createOrgObj);
		setAuxpEnble(fv,dm,isAuxpEnable,rowIndex,"copentryauxproperty");
		boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(propertyValueDO,type,createOrgObj);
		setAuxpMustInput(fv,dm,isAuxpMustInput,rowIndex,"copentryauxproperty",true);
		// The row's version is cleared only when the material PK actually changes. Re-selecting
		// the same material (equal PKs) keeps the version.
		if(!(propertyValuePK.equals(propertyOldValuePK)))
		{
			dm.setValue("copentryversion",null,rowIndex.intValue());
		}
	}
	
	/**
	 * 产联分录日期有效性控制
	 * @param fv
	 * @param dm
	 * @param rowIndex
	 * @param propertyName
	 * @param propertyValueDate
	 * @param copEntryGrid
	 * @param propertyValueCDDE
	 * @param propertyOldValueObj
	 */
	private void copDataChanged(IFormView fv,IDataModel dm,Integer rowIndex,
			String propertyName,Date propertyValueDate,EntryGrid copEntryGrid,DynamicObject propertyValueCDDE,Object propertyOldValueObj)
	{
		// The date just entered comes from the change itself; the other date is read from the row.
		// Both are then checked together.
		Date copEntryValidDate = propertyName.equalsIgnoreCase("copentryvaliddate") ? propertyValueDate 
        		 : DynamicObjDataUtil.getDataModelDateData(dm,"copentryvaliddate",rowIndex);
	    Date copEntryInvalidDate =propertyName.equalsIgnoreCase("copentryinvaliddate") ? propertyValueDate 
        		: DynamicObjDataUtil.getDataModelDateData(dm,"copentryinvaliddate",rowIndex);
        // Only the first failing rule is reported: a missing valid date, then a missing invalid
        // date, then a valid date later than the invalid date. Each failure shows a tip, focuses
        // the cell and restores a value.
        if(copEntryValidDate == null)
	    {
	    	fv.showTipNotification(String.format(ResManager.loadKDString("产联关系分录第%1$s行“生效日期”不能为空。","BOMTplEdit_49","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
	    	copEntryGrid.focusCell(rowIndex,propertyName);
	    	// The field is restored to its old value. When there was none, today's date is used
	    	// instead, so the row never stays empty.
	    	if(propertyOldValueObj != null) {
	    		setOldValue(fv,dm,propertyValueCDDE,"copentryvaliddate",propertyOldValueObj,rowIndex);
	    	}else 
	    	{
	    		// This branch only runs when the valid date is null, and the field written is
	    		// always the valid date, whichever date was edited.
	    		setOldValue(fv,dm,propertyValueCDDE,"copentryvaliddate",new Date(),rowIndex);
	    	}
	    }else if(copEntryInvalidDate == null)
	    {
	    	fv.showTipNotification(String.format(ResManager.loadKDString("产联关系分录第%1$s行“失效日期”不能为空。","BOMTplEdit_50","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
	    	copEntryGrid.focusCell(rowIndex,propertyName);
	    	if(propertyOldValueObj != null) {
	    		setOldValue(fv,dm,propertyValueCDDE,"copentryinvaliddate",propertyOldValueObj,rowIndex);
	    	}else 
	    	{
	    		// With no old value, the invalid date falls back to a fixed default parsed from a
	    		// literal. A ParseException is rethrown as a business exception with a localized
	    		// message.
	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    		 try {
					setOldValue(fv,dm,propertyValueCDDE,"copentryinvaliddate",simpleDateFormat.parse("2029-01-01"),rowIndex);
				} catch (ParseException e) {
					throw new KDBizException(e,new ErrorCode("dateParseException",
							ResManager.loadKDString("日期转换错误", "BOMTplEdit_48",
									"bd-mpdm-formplugin", new Object[0])),new Object[] { "" });
				}
	    	}
	    }else if(copEntryValidDate.after(copEntryInvalidDate))
	    {
	    	// Equal dates pass, because after() is strict. A valid date one day later than the
	    	// invalid date is rejected, and the edited field gets its old value back.
	    	fv.showTipNotification(String.format(ResManager.loadKDString("产联关系分录第%1$s行“失效日期”必须大于“生效日期”。","BOMTplEdit_51","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
	    	copEntryGrid.focusCell(rowIndex,propertyName);
	    	// The old value here can be null, in which case the edited field is cleared.
	    	setOldValue(fv,dm,propertyValueCDDE,propertyName,propertyOldValueObj,rowIndex);
	    }
	}
	
	/**
	 * 组件变更
	 * @param fv
	 * @param dm
	 * @param rowIndex
	 * @param propertyOldValuePK
	 * @param propertyValuePK
	 * @param propertyValueDO
	 */
	private void entryMaterialChanged(IFormView fv,IDataModel dm,Integer rowIndex,
			Long propertyOldValuePK,Long propertyValuePK,DynamicObject propertyValueDO)
	{
		// Header changes and cleared materials are ignored, so a row whose material was removed
		// keeps its unit and version.
		if(rowIndex < 0)
		{return;}
		if(propertyValueDO == null){return;}
		// The master record is read once and used for both the unit lookup and the version
		// comparison further down.
		DynamicObject entryMFTInfoMasterDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO,KEY_MASTERID);
		DynamicObject mftUnitDO = entryMFTInfoMasterDO == null ? DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO,KEY_BASEUNIT)
				: DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoMasterDO,KEY_BASEUNIT);
		String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO,"id");
		Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0L : Long.parseLong(mftUnitIDStr);
		// The unit is only overwritten for rows whose "entrytype" is "A", ignoring case. A missing
		// or zero unit id clears the unit rather than writing 0.
		Object entryTypeObject = DynamicObjDataUtil.getDataModelStringData(dm,"entrytype",rowIndex);
		String entryType = entryTypeObject == null ? null : entryTypeObject.toString();
		Object typeObj = dm.getValue("type");
		DynamicObject type = typeObj == null ? null : (DynamicObject)typeObj;
		DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
		boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(propertyValueDO,type,createOrgObj);
		setAuxpEnble(fv, dm, isAuxpEnable, rowIndex, "entryauxproperty");
		boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(propertyValueDO,type,createOrgObj);
		setAuxpMustInput(fv,dm,isAuxpMustInput,rowIndex,"entryauxproperty",true);
		// Other entry types keep any unit already entered.
		if("A".equalsIgnoreCase(entryType))
		{
			dm.setValue("entryunit",mftUnitID > 0 ? mftUnitID : null,rowIndex.intValue());
		}
		// When the material changes, the row's version is only kept if that version belongs to the
		// new material's master. The version is loaded with just its "material" field, first from
		// the cache and then from the database.
		if(!(propertyValuePK.equals(propertyOldValuePK)))
		{
			DynamicObject entryversion = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"entryversion",rowIndex);
			if(entryversion != null)
			{
				Object entryVersionPkValue = entryversion.getPkValue();
				// A cache miss falls back to a direct load, so a version missing from the cache is
				// still checked.
				entryversion = BusinessDataServiceHelper.loadSingleFromCache(entryVersionPkValue,"bd_bomversion_new","material");
				if(entryversion == null)
				{entryversion = BusinessDataServiceHelper.loadSingle(entryVersionPkValue,"bd_bomversion_new","material");}
				DynamicObject mater = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion,"material");
				Long vMaterId = DynamicObjDataUtil.getDynamicObjectPK(mater);
				Long entryMasterId = DynamicObjDataUtil.getDynamicObjectPK(entryMFTInfoMasterDO);
				// Compares the version's material PK with the new master PK. For example, version
				// material 101 and new master 101 keep the version, while 202 clears it.
				if(!(vMaterId.equals(entryMasterId)))
				{
					dm.setValue("entryversion",null,rowIndex.intValue());
				}
			}
		}
	}
	
	/**
	 * 组件分录生效、失效日期验证
	 * @param fv 视图
	 * @param dm 模型
	 * @param rowIndex 行号
	 * @param propertyName 字段名
	 * @param propertyValueDate 属性时间
	 * @param entryGrid 分录
	 * @param propertyValueCDDE 数据包
	 * @param propertyOldValueObj 旧数据
	 */
	private void entryDataChanged(IFormView fv,IDataModel dm,Integer rowIndex,
			String propertyName,Date propertyValueDate,EntryGrid entryGrid,DynamicObject propertyValueCDDE,Object propertyOldValueObj)
	{
		// The same validation as copDataChanged, applied to the component entry's date fields and
		// messages.
		Date entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? propertyValueDate 
            		: DynamicObjDataUtil.getDataModelDateData(dm,"entryvaliddate",rowIndex.intValue());
    	Date entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? propertyValueDate
        		: DynamicObjDataUtil.getDataModelDateData(dm,"entryinvaliddate",rowIndex);
    	// Rules are checked in order: valid date present, invalid date present, valid date not
    	// after the invalid date.
    	if(entryValidDate == null)
    	{
    		fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%1$s行“生效日期”不能为空。","BOMTplEdit_52","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
		    entryGrid.focusCell(rowIndex,propertyName);
		    if(propertyOldValueObj != null) {
	    		setOldValue(fv,dm,propertyValueCDDE,"entryvaliddate",propertyOldValueObj,rowIndex);
	    	}else 
	    	{
	    		setOldValue(fv,dm,propertyValueCDDE,"entryvaliddate",new Date(),rowIndex);
	    	}
    	}else if(entryInvalidDate == null)
    	{
    		fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%1$s行“失效日期”不能为空。","BOMTplEdit_53","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
		    entryGrid.focusCell(rowIndex,propertyName);
		    if(propertyOldValueObj != null) {
	    		setOldValue(fv,dm,propertyValueCDDE,"entryinvaliddate",propertyOldValueObj,rowIndex);
	    	}else 
	    	{
	    		// Same fixed fallback date as for the co-product rows when no previous invalid
	    		// date exists.
	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    		 try {
					setOldValue(fv,dm,propertyValueCDDE,"entryinvaliddate",simpleDateFormat.parse("2029-01-01"),rowIndex);
				} catch (ParseException e) {
					throw new KDBizException(e,new ErrorCode("dateParseException",
							ResManager.loadKDString("日期转换错误", "BOMTplEdit_48",
									"bd-mpdm-formplugin", new Object[0])),new Object[] { "" });
				}
	    	}
    	}else if(entryValidDate.after(entryInvalidDate))
    	{
    		// Equal valid and invalid dates are accepted, because only a strictly later valid date
    		// fails.
    		fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%1$s行“失效日期”必须大于“生效日期”。","BOMTplEdit_54","bd-mpdm-formplugin",new Object[0]),rowIndex + 1));
		    entryGrid.focusCell(rowIndex,propertyName);
		    setOldValue(fv,dm,propertyValueCDDE,propertyName,propertyOldValueObj,rowIndex);
    	}
	}
	
	/**
	 * 用量发生变更时计算用量
	 * @param fv 视图
	 * @param dm 模型
	 * @param rowIndex 行号
	 * @param propertyName 字段名
	 * @param propertyValueBigDecimal 属性值
	 */
	private void entryQtyChanged(IFormView fv,IDataModel dm,Integer rowIndex,String propertyName,BigDecimal propertyValueBigDecimal)
	{
		// Header-level calls (row -1) have no row quantity to update.
		if(rowIndex < 0)
		{return;}
		// One side comes from the edit, the other from the row, where a missing value reads as
		// zero.
		BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propertyValueBigDecimal
				: DynamicObjDataUtil.getDataModelBigDecimalData(dm,"entryqtynumerator",rowIndex.intValue(),BigDecimal.ZERO);
		BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propertyValueBigDecimal
				: DynamicObjDataUtil.getDataModelBigDecimalData(dm,"entryqtydenominator",rowIndex.intValue(),BigDecimal.ZERO);
		// Anything other than two strictly positive values sets the quantity to zero. For example,
		// numerator 2 with denominator 0 gives 0 rather than an ArithmeticException.
		if(entryQtyNumerator == null || entryQtyDenominator == null  
				|| !(BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0) || !(BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0))
		{
			dm.setValue("entryqty", BigDecimal.ZERO, rowIndex.intValue());
		}else
		{
			// Divided to 10 decimal places and rounded up, whatever scale the numerator was
			// entered with: 1 over 3 gives 0.3333333334. Any zero, negative or null side sets the
			// quantity to 0 rather than dividing.
			BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, 10, RoundingMode.UP);
			// The quantity is set through the model, so it in turn fires a change event for
			// "entryqty".
			dm.setValue("entryqty", entryQty, rowIndex.intValue());
		}
	}
	
	/**
	 * 字段变更处理逻辑
	 * @param propertyName 字段名
	 * @param propertyValue 属性对象
	 */
	protected void propertyChanged(String propertyName,Object propertyValue)
	{
		// Entry point for single-field changes. It unpacks the ChangeData into row, old and new
		// values and PKs, then dispatches on the field name.
		if(DynamicObjDataUtil.isEmptyString(propertyName)){ return;}
		if(!checkViewNotNull()){return;}
		// Setting "isIgnoreChangeListener" to "true" in the page cache switches off this handler
		// for every field.
		if("true".equals(this.getPageCache().get("isIgnoreChangeListener"))){
		      return;
		}
		IFormView fv = getView();IDataModel dm = getModel();
		ChangeData propertyValueCD = propertyValue instanceof ChangeData ? (ChangeData)propertyValue : null;
		// A plain value, not a ChangeData, gives row -1, no data entity and no old value, so the
		// handlers treat it as a header-level change.
		int rowIndex = propertyValueCD == null ? -1 : propertyValueCD.getRowIndex();
		DynamicObject propertyValueCDDE = propertyValueCD == null ? null : propertyValueCD.getDataEntity();
		Object propertyOldValueObj = propertyValueCD == null ? null : propertyValueCD.getOldValue() ;
		DynamicObject propertyOldValueDO = propertyOldValueObj instanceof DynamicObject ? (DynamicObject)propertyOldValueObj:null;
		Object propertyOldValuePKObj = propertyOldValueDO == null ? null : propertyOldValueDO.getPkValue();
		// PK rules: no basedata object gives -1, a digits-only PK is parsed, and any other PK
		// stays 0. For example, "123" becomes 123 and "A12" becomes 0.
		Long propertyOldValuePK = 0L;
		if (propertyOldValuePKObj == null)
			propertyOldValuePK = -1L;
		else if (Pattern.matches("^[0-9]*$", propertyOldValuePKObj.toString()))
			propertyOldValuePK = Long.parseLong(propertyOldValuePKObj.toString());
		// When no ChangeData is given, the raw argument is treated as the new value.
		Object propertyValueObj = propertyValueCD == null ? propertyValue : propertyValueCD.getNewValue() ;
		// Non-decimal values are read as zero, so a cleared quantity counts as 0.
		BigDecimal propertyValueBigDecimal = propertyValueObj instanceof BigDecimal ? (BigDecimal) propertyValueObj:BigDecimal.ZERO;
		DynamicObject propertyValueDO = propertyValueObj instanceof DynamicObject ? (DynamicObject)propertyValueObj:null;
		Object propertyValuePKObj = propertyValueDO == null ? null : propertyValueDO.getPkValue();
		Long propertyValuePK = 0L;
		if (propertyValuePKObj == null)
			propertyValuePK = -1L;
		else if (Pattern.matches("^[0-9]*$", propertyValuePKObj.toString()))
			propertyValuePK = Long.parseLong(propertyValuePKObj.toString());
		Date propertyValueDate = propertyValueObj instanceof Date ? (Date) propertyValueObj:null;
		// Both grids are fetched on every change, because the date handlers need them to focus the
		// failing cell.
		EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
		EntryGrid copEntryGrid =(EntryGrid) this.getControl("copentry");
		// Each branch is exclusive and field names are matched ignoring case. Fields not listed
		// here are ignored.
		if (propertyName.equalsIgnoreCase("material"))
		{
			this.proMaterialChanged(fv, dm,propertyOldValuePK,propertyValuePK,propertyValueDO);
			// A new product always clears the configured code. The return skips the remaining
			// branches, though none of them match "material" anyway.
			dm.setValue("configuredcode",null);
			return;
		}else if(propertyName.equalsIgnoreCase("type"))
		{
			DynamicObject product = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"material");
			DynamicObject typeObj = dm.getValue("type") == null ? null:(DynamicObject)dm.getValue("type");
			DynamicObject createOrgObj = dm.getValue("createorg") == null ? null:(DynamicObject)dm.getValue("createorg");
			boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(product,typeObj,createOrgObj);
			setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
			boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(product,typeObj,createOrgObj);
			setAuxpMustInput(fv,dm,isAuxpMustInput,-1,"auxproperty",true);
			// A type change re-evaluates the auxiliary property on every row of both entries.
			// Values are cleared, because the rules may now differ.
			setEntryColAuxpMustImput(fv,dm,"copentry",typeObj,"copentrymaterial","copentryauxproperty");
			setEntryColAuxpMustImput(fv, dm, "entry", typeObj, "entrymaterial", "entryauxproperty");
			// The newly selected type comes straight from the change, not from a model read.
			setBOMVersionMustInput(product,propertyValueDO);
			showConfigCode(dm);
		}else if(propertyName.equalsIgnoreCase("copentrymaterial"))
		{
			// The co-product flag is recomputed after the row update, because a material added or
			// removed can change it.
			this.copMaterialChanged(fv, dm,rowIndex,propertyOldValuePK,propertyValuePK,propertyValueDO);
			this.isCopProduct(dm);
		}else if(propertyName.equalsIgnoreCase("copentryvaliddate") || propertyName.equalsIgnoreCase("copentryinvaliddate"))
		{
			this.copDataChanged(fv, dm, rowIndex, propertyName, propertyValueDate, copEntryGrid, propertyValueCDDE, propertyOldValueObj);
		}else if(propertyName.equalsIgnoreCase("entrymaterial"))
		{
			this.entryMaterialChanged(fv, dm,rowIndex,propertyOldValuePK,propertyValuePK,propertyValueDO);
			// Any component material change clears that row's configured code.
			dm.setValue("entryconfiguredcode",null,rowIndex);
		}else if(propertyName.equalsIgnoreCase("entryvaliddate") || propertyName.equalsIgnoreCase("entryinvaliddate"))
		{
			this.entryDataChanged(fv, dm,rowIndex,propertyName,propertyValueDate,entryGrid,propertyValueCDDE,propertyOldValueObj);
		}else if(propertyName.equalsIgnoreCase("entryqtynumerator") || propertyName.equalsIgnoreCase("entryqtydenominator"))
		{
			// Either half of the numerator/denominator pair triggers the quantity recalculation.
			this.entryQtyChanged(fv, dm,rowIndex,propertyName,propertyValueBigDecimal);
		}
	}
	
	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject event) {
		// Attaches this plugin as the F7 listener of each lookup field that exists on the form;
		// missing controls are skipped.
		super.registerListener(event);
		if(event == null){
			return;
		}
		// The same listener handles every field, so beforeF7Select tells the fields apart by
		// property name.
		BasedataEdit versionBE = this.getControl("version");
		if(versionBE != null){
			versionBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit typeBE = this.getControl("type");
		if(typeBE != null){
			typeBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit configuredcodeBE = this.getControl("configuredcode");
		if(configuredcodeBE != null){
			configuredcodeBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryconfiguredcodeBE = this.getControl("entryconfiguredcode");
		if(entryconfiguredcodeBE != null){
			entryconfiguredcodeBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit copEntryMaterialBE = this.getControl("copentrymaterial");
		if(copEntryMaterialBE != null){
			copEntryMaterialBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryMaterialBE = this.getControl("entrymaterial");
		if(entryMaterialBE != null){
			entryMaterialBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit materialBE = this.getControl("material");
		if(materialBE != null){
			materialBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit entryVersionBE = this.getControl("entryversion");
		if(entryVersionBE !=null) {
			entryVersionBE.addBeforeF7SelectListener(this);
		}
		BasedataEdit copEntryVersionBE = this.getControl("copentryversion");
		if(copEntryVersionBE !=null) {
			copEntryVersionBE.addBeforeF7SelectListener(this);
		}
	}
	
	/**
	 * 基础资料控件F7弹窗前
	 * @param event 事件集
	 * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(BeforeF7SelectEvent event)
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event)
	{
		// Adds filters to the lookup list before it opens. Nothing happens unless the show
		// parameter is a list with a filter parameter.
		if(event == null){return;}
		if(!checkViewNotNull()){return;}
		IFormView fv = getView();IDataModel dm = getModel();
		FormShowParameter fsp = event.getFormShowParameter();
		if(fsp == null){return;}
		// Non-list lookups carry no ListFilterParameter, so the early return below covers them.
		ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter)fsp : null;
		ListFilterParameter lfp = lsp == null ? null:lsp.getListFilterParameter();
		if(lfp == null){return;}
		int rowIndex = event.getRow();
		IDataEntityProperty srcDEP = event.getProperty();
		String srcDEPName = srcDEP == null ? null : srcDEP.getName();
		if(DynamicObjDataUtil.isEmptyString(srcDEPName)){return;}
		RequestContext rc = RequestContext.getOrCreate();
		// A lookup is blocked with a tip when the current user id cannot be read, even though the
		// id is not used in any filter.
		String curUserID = RequestContext.getOrCreate() == null ? null : rc.getUserId();
		if(DynamicObjDataUtil.isEmptyString(curUserID))
		{
			fv.showTipNotification(ResManager.loadKDString("获取当前用户ID失败。","BOMTplEdit_43","bd-mpdm-formplugin",new Object[0]));
			return;
		}
		// Filters are collected first and only attached when at least one was built. Fields such
		// as "type" and the configured codes reach here but get no filter.
		List<QFilter> qFilterList = new ArrayList<QFilter>();
		// A header version lookup lists only versions of the header product's master material, or
		// of the product itself when it has no master.
		if("version".equalsIgnoreCase(srcDEPName))
		{
			DynamicObject mftInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"material");
			if(mftInfoDO == null){return;}
			DynamicObject materialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO,KEY_MASTERID);
			// A product without a PK gives id 0, which filters the list down to versions with
			// material 0.
			Object materialIDObj = materialDO == null ? mftInfoDO.getPkValue() : materialDO.getPkValue();
			Long materialID = materialIDObj == null ? 0L : Long.parseLong(materialIDObj.toString());
			qFilterList.add(new QFilter(KEY_MATERIAL,"=",materialID));
		}else if(("entrymaterial".equalsIgnoreCase(srcDEPName) || KEY_MATERIAL.equalsIgnoreCase(srcDEPName) || "copentrymaterial".equalsIgnoreCase(srcDEPName))&&(rowIndex >= 0))
		{
			// Material lookups hide materials already used on the bill. The method returns early,
			// with no filter, when the header has no product yet.
			DynamicObject mftInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"material");
			if(mftInfoDO == null){return;}
			DynamicObject mftInfoMasterDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO,KEY_MASTERID);
			String materialIDStr = mftInfoMasterDO == null ? mftInfoDO.getPkValue().toString() : mftInfoMasterDO.getPkValue().toString();
			Long materialID = DynamicObjDataUtil.isEmptyString(materialIDStr) ? 0L : Long.parseLong(materialIDStr);
			DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
			int entryDOCSize = DynamicObjDataUtil.isEmptyList(entryDOC) ? 0:entryDOC.size();
			List<Long> materialIDList = new ArrayList<Long>();
			// The header product is excluded when picking a component or co-product, but not when
			// picking the header product itself.
			if(materialID > 0 && !materialIDList.contains(materialID) && !KEY_MATERIAL.equalsIgnoreCase(srcDEPName))
			{materialIDList.add(materialID);}
			// Component materials are excluded for every lookup except the component field itself,
			// so the same material can appear on several component rows.
			if(!"entrymaterial".equalsIgnoreCase(srcDEPName))
			{
				for(int index = 0; index < entryDOCSize; index++)
				{
					DynamicObject entryDO = entryDOC.get(index);
					if(entryDO == null){continue;}
					DynamicObject entryMFTInfoDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO,"entrymaterial");
					if(entryMFTInfoDO == null){continue;}
					DynamicObject entryMFTInfoMasterDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO,KEY_MASTERID);
					String entryMaterialIDStr = entryMFTInfoMasterDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMFTInfoMasterDO.getPkValue().toString();
					Long entryMaterialID = DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
					if(entryMaterialID > 0 && !materialIDList.contains(entryMaterialID))
					{materialIDList.add(entryMaterialID);}
				}
			}
		    // Co-product materials are always excluded. For example, picking a co-product on a
		    // bill with product P, component C and co-product X hides P, C and X.
		    DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
		    int copEntryDOCSize = DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0:copEntryDOC.size();
		    for(int index = 0; index < copEntryDOCSize; index++)
		    {
		    	DynamicObject copEntryDO = copEntryDOC.get(index);
		    	if(copEntryDO == null){continue;}
		    	DynamicObject copEntryMFTInfoDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO,"copentrymaterial");
		    	if(copEntryMFTInfoDO == null){continue;}
		    	DynamicObject copEntryMFTInfoMasterDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO,KEY_MASTERID);
		    	String copEntryMaterialIDStr = copEntryMFTInfoMasterDO == null
		    			? copEntryMFTInfoDO.getPkValue().toString() : copEntryMFTInfoMasterDO.getPkValue().toString();
		    	Long copEntryMaterialID = DynamicObjDataUtil.isEmptyString(copEntryMaterialIDStr) ? 0L : Long.parseLong(copEntryMaterialIDStr);
		    	if(copEntryMaterialID > 0 && !materialIDList.contains(copEntryMaterialID))
		    	{materialIDList.add(copEntryMaterialID);}
		    }
		    if(!DynamicObjDataUtil.isEmptyList(materialIDList))
		    {
		    	// The list is matched against "masterid", so ids here are master ids wherever a
		    	// master exists.
		    	qFilterList.add(new QFilter(KEY_MASTERID,"not in",materialIDList));
		    }
		}else if("entryversion".equalsIgnoreCase(srcDEPName))
		{
			// Row version lookups are limited to versions of that row's master material; a row
			// without a material gets no filter.
			DynamicObject entryMFTInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"entrymaterial",rowIndex);
			if(entryMFTInfoDO == null){return;}
			DynamicObject entryMaterialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO,KEY_MASTERID);
			String entryMaterialIDStr =entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString() : entryMaterialDO.getPkValue().toString();
			Long entryMaterialID = DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
		    qFilterList.add(new QFilter(KEY_MATERIAL,"=",entryMaterialID));
		}else if("copentryversion".equalsIgnoreCase(srcDEPName))
		{
			DynamicObject copEntryMFTInfoDO = DynamicObjDataUtil.getDataModelDynamicObjectData(dm,"copentrymaterial",rowIndex);
			if(copEntryMFTInfoDO == null){return;}
			DynamicObject copEntryMaterialDO = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO,KEY_MASTERID);
			String entryMaterialIDStr =copEntryMaterialDO == null ? copEntryMFTInfoDO.getPkValue().toString() : copEntryMaterialDO.getPkValue().toString();
			Long entryMaterialID = DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0L : Long.parseLong(entryMaterialIDStr);
		    qFilterList.add(new QFilter(KEY_MATERIAL,"=",entryMaterialID));
		}
		// The filters are added to the existing filter list, so filters already set on the lookup
		// stay in place.
		if(!DynamicObjDataUtil.isEmptyList(qFilterList))
		{
			lfp.getQFilters().addAll(qFilterList);
			if(lsp != null){lsp.setListFilterParameter(lfp);}
			event.setFormShowParameter(lsp);
		}
	}
	
	/**
	 * 关闭窗口前处理
	 * @param e 事件对象
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e)
	{
		// Asks for the unsaved-changes check only while the bill is in status "A". Any other
		// status, or none, closes without the check.
		super.beforeClosed(e);
		if(!checkViewNotNull()){return;}
		IDataModel dm = getModel();
		// Read without a default here, so a null status also skips the check.
		String billStatus = DynamicObjDataUtil.getDataModelStringData(dm,"status");
		if(StringUtils.equals(billStatus, "A"))
		{e.setCheckDataChange(true);}
		else{e.setCheckDataChange(false);}
	}
	
	/**
	 * 设置BOM版本号是否必填
	 * @param product 产品
	 * @param bomType bom分类对象
	 * */
	private boolean setBOMVersionMustInput(DynamicObject product,DynamicObject bomType)
	{
		// Returns whether the header version applies: the type has "isversion" set, or the product
		// has material versions enabled. Only the false case changes the field, by making it
		// optional.
		if(!checkViewNotNull()){return false;}
		IFormView fv = getView();
		Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(product);
		// The type is reloaded from the cache with just "isversion", so the check does not depend
		// on which fields the form's type object carries.
		if(bomType != null){bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), bomType.getDataEntityType().getName(),"isversion");}
		Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType,"isversion");
		// A true result leaves the required state as it is; callers use it to decide whether to
		// set a version.
		if(!isVersion && !isenablematerialversion)
		{
		    setControlMustInput(fv,"version","",false);
		    return false;
		}else
		{return true;}
	}
	
	/**
	 *  设置辅助属性必录
	 * @param fv 视图
	 * @param dm 模型
	 * @param isAuxpMustInput 是否必录
	 * @param rowIndex 行号
	 * @param fieldName 字段名
	 * @param isResetVal 是否清空字段值
	 */
	private void setAuxpMustInput(IFormView fv,IDataModel dm,boolean isAuxpMustInput,int rowIndex,String fieldName,boolean isResetVal)
	{
		// Applies the required state to a header field (rowIndex below 0) or to one row's cell.
		// isResetVal also clears the value, which editing paths use and load paths do not.
		if(!isAuxpMustInput)
		{
			// Only row cells are redrawn here; header fields are not passed to updateView.
			if(rowIndex >= 0)
			{
				setControlMustInput(fv,fieldName,"",false,rowIndex);
				// The value is cleared after the required state is set, so a field that just
				// became required starts empty.
				if(isResetVal) {
					dm.setValue(fieldName, null, rowIndex);
				}
				fv.updateView(fieldName,rowIndex);
			}else
			{
				setControlMustInput(fv,fieldName,"",false);
				if(isResetVal) {
					dm.setValue(fieldName, null);
				}
			}
		}else
		{
			if(rowIndex >= 0)
			{
				setControlMustInput(fv,fieldName,ResManager.loadKDString("请填写辅助属性。","BOMTplEdit_29","bd-mpdm-formplugin",new Object[0]),true,rowIndex);
				if(isResetVal) {
					dm.setValue(fieldName, null, rowIndex);
				}
				fv.updateView(fieldName,rowIndex);
			}else
			{
				setControlMustInput(fv,fieldName,ResManager.loadKDString("请填写辅助属性。","BOMTplEdit_29","bd-mpdm-formplugin",new Object[0]),true);
				if(isResetVal) {
					dm.setValue(fieldName, null);
				}
			}
		}
	}
	
	/**
	 * 设置辅助属性是否启用
	 * @param fv 视图
	 * @param dm 模型
	 * @param isAuxpEnable 是否启用
	 * @param rowIndex 分录索引 负数表示非分录字段
	 * @param fieldName 字段名
	 */
	private void setAuxpEnble(IFormView fv,IDataModel dm,boolean isAuxpEnable,int rowIndex,String fieldName)
	{
		// Header fields are hidden as well as disabled when auxiliary properties do not apply. Row
		// cells are only disabled and redrawn, so the column stays visible.
		if(!isAuxpEnable)
		{
			if(rowIndex >= 0)
			{
				fv.setEnable(Boolean.FALSE,rowIndex,new String[] {fieldName});
				fv.updateView(fieldName,rowIndex);
			}else
			{
				// A hidden header field is shown again by the enable branch below, so header
				// visibility follows the enable state.
				fv.setEnable(Boolean.FALSE, new String[] {fieldName});
				fv.setVisible(Boolean.FALSE, new String[] {fieldName});
			}
		}else
		{
			if(rowIndex >= 0)
			{fv.setEnable(Boolean.TRUE,rowIndex,new String[] {fieldName});fv.updateView(fieldName,rowIndex);}
			else
			{fv.setEnable(Boolean.TRUE, new String[] {fieldName});fv.setVisible(Boolean.TRUE, new String[] {fieldName});}
		}
	}

	/**
	 * 按分录各行物料设置辅助属性的启用与必录
	 * @param fv 视图
	 * @param dm 模型
	 * @param entryName 分录名
	 * @param typeObj BOM类型
	 * @param matfieldName 组件字段名
	 * @param fieldName 辅助属性字段名
	 */
	private void setEntryColAuxpMustImput(IFormView fv,IDataModel dm,String entryName,DynamicObject typeObj,String matfieldName,String fieldName)
	{
		// Walks every row of the named entry and applies the enable and required rules from that
		// row's material, clearing each row's auxiliary property value.
		DynamicObjectCollection entryCol = dm.getEntryEntity(entryName);
		if(entryCol.isEmpty()){return;}
		for(int i = 0;i < entryCol.size(); i ++)
		{
			DynamicObject entryObj = entryCol.get(i);
			DynamicObject entryMatObj = entryObj.getDynamicObject(matfieldName);
			// The creating organization is read again for every row, though it is the same for the
			// whole bill.
			DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
			boolean isAuxpEnable = BomRouterHelper.isAuxpEnable(entryMatObj, typeObj,createOrgObj);
			setAuxpEnble(fv, dm, isAuxpEnable, i, fieldName);
			boolean isAuxpMustInput = BomRouterHelper.isAuxpMustInput(entryMatObj, typeObj,createOrgObj);
			setAuxpMustInput(fv,dm, isAuxpMustInput, i, fieldName,true);
		}
	}
	
	/**
	 * 检查视图模型是否可用
	 * */
	private boolean checkViewNotNull()
	{
		// Guard used by most handlers: no view or no model means the form is not ready, and the
		// handler does nothing.
		IFormView fv = getView();IDataModel dm = getModel();
		if(fv == null ||dm == null){return false;}
		return true;
	}
	
	/**
	 * A type whose "purpose" is "C" makes the configured code required. Any other purpose makes it
	 * optional and clears it; no type leaves it unchanged.
	 */
	public void showConfigCode(IDataModel dm ) {
		BasedataEdit configcodeEdit = this.getControl("configuredcode");
		DynamicObject typeObj = (DynamicObject) dm.getValue("type");
		if(typeObj == null){return;}
		String purpose = typeObj.getString("purpose");
		// Clearing the code here goes through setValue, so change handling runs for
		// "configuredcode".
		if("C".equals(purpose)) {
			configcodeEdit.setMustInput(true);
		}else {
			configcodeEdit.setMustInput(false);
			dm.setValue("configuredcode", null);
		}
	}
	
	/**
	 * 值变更，回填
	 * @param propertyName 表单字段
	 * @param oldObject 旧值
	 */
	protected void setOldValue(IFormView fv,IDataModel dm,DynamicObject propertyValueCDDE,String propertyName,Object oldObject,int row){
        // Restores a value without raising change events: model and row are both put in init mode,
        // so propertyChanged does not run again for the rollback.
        dm.beginInit();
        if (propertyValueCDDE != null) {
            // The old value is written straight onto the row's data entity. With no data entity
            // nothing is written, and only the view refresh runs.
            propertyValueCDDE.beginInit();
            propertyValueCDDE.set(propertyName, oldObject);
            propertyValueCDDE.endInit();
        }
        dm.endInit();
        // The view is redrawn by hand because changes made in init mode are not pushed to it.
        fv.updateView(propertyName,row);
    }
	
	/**
	 * 给控件加必录
	 * @param fv
	 * @param controlName 控件名
	 * @param tip 提示语
	 * @param isMustInput 是否必录
	 */
	protected void setControlMustInput(IFormView fv, String controlName, String tip, boolean isMustInput) 
	{
		// Sets the required flag and also updates the control's "emptytip" metadata, so the
		// message for an empty required field matches the flag. An empty tip is sent when the
		// field becomes optional.
		FieldEdit fieldEdit = (FieldEdit)fv.getControl(controlName);
		if(fieldEdit == null){return;}
	    Map<String, Object> itemMap = new HashMap<String, Object>();
	    Map<String, Object> ctlMap = new HashMap<String, Object>();
	    // A form without this control returns above and is left unchanged.
	    fieldEdit.setMustInput(isMustInput);
	    itemMap.put("emptytip", tip);
	    ctlMap.put("item", itemMap);
	    fv.updateControlMetadata(controlName, ctlMap);
	}
	
	/**
	 * 设置字段状态
	 * @param fv
	 * @param controlName 控件名
	 * @param tip 提示语
	 * @param isMustInput 是否必录
	 * @param index 行号
	 */
	protected void setControlMustInput(IFormView fv,String controlName,String tip, boolean isMustInput, int index)
	{
	    // Row form of the method above: the field is looked up for the given row index, while the
	    // metadata update still uses only the control name.
	    FieldEdit fieldEdit = (FieldEdit)fv.getFlexControl(controlName, index);
	    if(fieldEdit == null){return;}
	    Map<String, Object> itemMap = new HashMap<String, Object>();
	    Map<String, Object> ctlMap = new HashMap<String, Object>();
	    fieldEdit.setMustInput(isMustInput);
	    itemMap.put("emptytip", tip);
	    ctlMap.put("item", itemMap);
	    fv.updateControlMetadata(controlName, ctlMap);
	}

	

}
