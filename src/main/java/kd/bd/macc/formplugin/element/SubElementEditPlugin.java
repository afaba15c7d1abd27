/*
 * Backs the edit form for a sub-element (分项) record of cost element data, reacting to form events
 * rather than being called directly. Before a save it cancels the operation when another record
 * already uses the same number. After a successful save it submits and audits the record, links it
 * to an element when no link exists, and for type 002 records whose tracked fields changed it
 * rewrites matching standard rate setting and purchase price bills. propertyChanged writes a
 * page-cache flag that afterDoOperation reads, so field edits must happen before the save for
 * those rewrites to run. afterBindData fills defaults for new records from the form's show
 * parameters.
 */
package kd.bd.macc.formplugin.element;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.macc.common.helper.SubElementHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/*
 * 分项 编辑
 */
public class SubElementEditPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(SubElementEditPlugin.class);
	public final static String ENTITY_CAD_PURPRICES = "cad_purprices";
	public final static String ENTITY_CAD_STDRATESETTING = "cad_stdratesetting";

	/** 分项类型 001 */
	private static final String MATTYPE = "001";
	/** 分项类型 002 */
	private static final String MATCOST = "002";
	/**
	 * Key of a calculation parameter read through SubElementHelper.getCalBgParam, which is passed
	 * "false" as its default.
	 */
	private static final String CAL_BAL_DATA_COMPRESSION = "cal_bal_data_compression";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			Save save = (Save) e.getSource();
			if ("save".equals(save.getOperateKey())) {
				String number = (String) this.getModel().getValue("number");
				if (!StringUtils.isEmpty(number)) {
					number = number.trim();
				}
				Long subId = (Long) this.getModel().getValue("id");
				QFilter numberQF = new QFilter("number", "=", number);
				// The record's own row is excluded by id, so re-saving record 100 with number
				// "A01" passes unless some other row has "A01"; a record with no id yet uses -1,
				// which excludes no existing row.
				QFilter idQF = new QFilter("id", "!=", subId != null ? subId : -1L);
				DynamicObjectCollection data = QueryServiceHelper.query("cad_subelement", "id",
						new QFilter[] { numberQF, idQF });
				if (data != null && !data.isEmpty()) {
					e.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("“编码”已存在。", "SubElementEditPlugin_0", "bd-macc-formplugin"));
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		if ("type".equals(proName) || "costbehavior".equals(proName)
				|| "defaultvalue".equals(proName) || "supmaterielcount".equals(proName)
				|| "syncflag".equals(proName)) {
			this.getPageCache().put("isDataChange", "true");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("save".equals(e.getOperateKey())) {
			List<Object> subIds = e.getOperationResult().getSuccessPkIds();
			if (Utils.isListEmpty(subIds)) {
				return;
			}
			// Only the first successful primary key is used, since this form saves one record.
			Object pkVal = subIds.get(0);
			updateStatusToAudit(pkVal);
			DynamicObjectCollection doc = QueryServiceHelper.query("cad_elementdetail", "id",
					new QFilter[] { new QFilter("subelement", "=", pkVal) });
			// The link is created only once, so later saves of the same sub-element add no
			// duplicate detail rows.
			if (doc == null || doc.isEmpty()) {
				this.saveElementDetailInfo((Long) pkVal);
			}

			Object type = this.getModel().getValue("type");
			if (type != null && MATCOST.equals(type)) {
				String isDataChange = this.getPageCache().get("isDataChange");
				if (isDataChange != null && "true".equals(isDataChange)) {
					// Standard rate settings and purchase prices are trimmed first, then
					// updateRate recomputes the remaining purchase price entries.
					this.updateStdSet(ENTITY_CAD_STDRATESETTING);
					this.updateStdSet(ENTITY_CAD_PURPRICES);
					this.updateRate();
				}
			}

			Boolean syncFlag = SubElementHelper.syncFlag();
			Boolean isCalByCostElement = SubElementHelper.isCalByCostElement();
			boolean dataCompression = "true".equals(SubElementHelper.getCalBgParam(CAL_BAL_DATA_COMPRESSION, "false"));
			// All three conditions must hold; a failure in the remote call is only logged, so the
			// completed save is not undone.
			if (syncFlag && isCalByCostElement && dataCompression) {
				Long elementId = getElementId();
				Long subelementId = (Long) pkVal;
				Map<Long, Long> elementMap = new HashMap<>();
				elementMap.put(subelementId, elementId);
				try {
					DispatchServiceHelper.invokeBizService("fi", "cal", "ICalSubElementService", "insertCalSubElement", new Object[] { elementMap });
				} catch (Exception ex) {
					logger.error("调用分项结转服务失败", ex);
				}
			}
		}
	}

	/**
	 * Records already in status "C" are left alone; otherwise submit must run before audit.
	 */
	private DynamicObject updateStatusToAudit(Object pkVal) {
		DynamicObject subEle = BusinessDataServiceHelper.loadSingle(pkVal, "cad_subelement");
		if (!"C".equals(subEle.getString("status"))) {
			OperationServiceHelper.executeOperate("submit", "cad_subelement", new Object[] { pkVal },
					OperateOption.create());
			OperationServiceHelper.executeOperate("audit", "cad_subelement", new Object[] { pkVal }, OperateOption.create());
		}
		return subEle;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Long subId = (Long) this.getModel().getValue("id");
		if (subId == null || subId == 0L) {
			String type = this.getElementType();
			this.getModel().setValue("type", type);

			Boolean syncFlag = SubElementHelper.syncFlag();
			Boolean isCalByCostElement = SubElementHelper.isCalByCostElement();
			boolean dataCompression = "true".equals(SubElementHelper.getCalBgParam(CAL_BAL_DATA_COMPRESSION, "false"));
			// syncflag defaults to false only when sync is on, calculation is by cost element and
			// compression is off; for example true, true, false gives false.
			this.getModel().setValue("syncflag", !syncFlag || !isCalByCostElement || dataCompression);
		}
		// Clears the changed state so defaults set here are not reported as unsaved user edits.
		this.getModel().setDataChanged(false);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String type = (String) fsp.getCustomParam("type");
		if (!MATCOST.equals(type)) {
			this.getView().setVisible(false, new String[] { "supmaterielcount" });
		}
		String costbehavior = (String) this.getModel().getValue("costbehavior");
		// An existing cost behavior is kept; the defaults below apply only when it is empty.
		if (!StringUtils.isEmpty(costbehavior)) {
			return;
		}
		if ("003".equals(type)) {
			costbehavior = "B";
			this.getModel().setValue("costbehavior", costbehavior);
		} else {
			costbehavior = "A";
			this.getModel().setValue("costbehavior", costbehavior);
		}
	}

	/** 分项要素关联 */
	private void saveElementDetailInfo(Long subId) {
		// getElementId returns 0 when the form was opened without an element, so no link is
		// written in that case.
		Long elementId = this.getElementId();
		if (elementId < 1L) {
			return;
		}
		DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cad_elementdetail");
		detail.set("element", elementId);
		detail.set("elementtype", this.getElementTypeId());
		detail.set("subelement", subId);

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_elementdetail");

		SaveServiceHelper.save(mainEntityType, new DynamicObject[] { detail });
	}

	private Long getElementId() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Long eleId = (Long) fsp.getCustomParam("element");
		if (eleId == null) {
			return 0L;
		}
		return eleId;
	}

	/**
	 * Returns null when the "elementtype" parameter is absent, unlike getElementId.
	 */
	private Long getElementTypeId() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		Long elementtype = (Long) fsp.getCustomParam("elementtype");
		return elementtype;
	}

	/**
	 * Never returns null, so setValue("type", ...) in afterBindData receives an empty string
	 * rather than null.
	 */
	private String getElementType() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String type = (String) fsp.getCustomParam("type");

		if (StringUtils.isEmpty(type)) {
			type = "";
		}
		return type;
	}

	/**
	 * Works on bills of the given entity whose cost type has type "1" and which hold an entry for
	 * this sub-element. When supmaterielcount is off, that entry is removed: for purchase prices
	 * only if the entry's sub-element type is 002, for standard rate settings always.
	 */
	private void updateStdSet(String entityName) {
		Long subElementId = (Long) this.getModel().getValue("id");
		if (subElementId == 0L) {
			return;
		}
		QFilter filter = new QFilter("costtype.type", "=", "1");
		filter.and("entryentity.subelement", "=", subElementId);
		DynamicObjectCollection dy = QueryServiceHelper.query(entityName, "id", new QFilter[] { filter });
		if (dy.isEmpty()) {
			return;
		}
		Set<Long> ids = new HashSet<>();
		dy.forEach(p -> {
			ids.add(p.getLong("id"));
		});

		DynamicObject[] newDy = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		Boolean supmaterielcount = (Boolean) this.getModel().getValue("supmaterielcount");
		for (DynamicObject data : newDy) {
			DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
			boolean isRemoveEntry = false;
			for (int i = 0; i < entry.size(); i++) {
				// Only this subelement's entry is removed when supmaterielcount is off. The break
				// removes at most one entry per bill.
				if ((ENTITY_CAD_PURPRICES.equals(entityName) && MATCOST.equals(entry.get(i).getString("subelement.type")) || ENTITY_CAD_STDRATESETTING.equals(entityName))
						&& (subElementId.equals(entry.get(i).getLong("subelement.id"))) && !supmaterielcount) {
					entry.remove(i);
					isRemoveEntry = true;
					break;
				}
			}
			// A purchase price bill's amount is the sum of its remaining entry prices, so it is
			// recomputed after an entry is removed.
			if (isRemoveEntry && ENTITY_CAD_PURPRICES.equals(entityName)) {
				BigDecimal amount = BigDecimal.ZERO;
				for (int i = 0; i < entry.size(); i++) {
					amount = amount.add(entry.get(i).getBigDecimal("price"));
				}
				data.set("amount", amount);
			}

		}
		// Every loaded bill is saved, including ones where nothing was removed.
		SaveServiceHelper.save(newDy);
	}

	/**
	 * For each purchase price bill of a type "1" cost type that contains this sub-element, each
	 * type 002 entry is priced as a percentage of the summed type 001 entry prices.
	 */
	private void updateRate() {
		Long subElementId = (Long) this.getModel().getValue("id");
		if (subElementId == 0L) {
			return;
		}
		QFilter filter = new QFilter("costtype.type", "=", "1");
		filter.and("entryentity.subelement", "=", subElementId);
		DynamicObjectCollection purPrice = QueryServiceHelper.query(ENTITY_CAD_PURPRICES, "id", new QFilter[] { filter });
		if (purPrice.isEmpty()) {
			return;
		}
		Set<Long> ids = new HashSet<>();
		purPrice.forEach(p -> {
			ids.add(p.getLong("id"));
		});

		DynamicObject[] newPurPrice = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ENTITY_CAD_PURPRICES));
		// <id, 类型为001的分项单价之和>
		Map<Long, BigDecimal> idAndSum = new HashMap<Long, BigDecimal>(16);
		Set<Long> costTypeIds = new HashSet<Long>(16);
		for (DynamicObject pur : newPurPrice) {
			DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
			BigDecimal sum = BigDecimal.ZERO;
			for (DynamicObject en : entry) {
				if (MATTYPE.equals(en.getString("subelement.type"))) {
					sum = sum.add(en.getBigDecimal("price"));
				}
			}
			idAndSum.put(pur.getLong("id"), sum);
			// Cost type ids are gathered so one query loads the rates for all bills.
			costTypeIds.add(pur.getLong("CostType.id"));
		}

		DynamicObjectCollection rateSet = getRateInfo(costTypeIds.toArray(new Long[0]));

		for (DynamicObject pur : newPurPrice) {
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal sum = idAndSum.get(pur.getLong("id"));
			Long costType = pur.getLong("costtype.id");
			DynamicObjectCollection entry = pur.getDynamicObjectCollection("entryentity");
			for (DynamicObject en : entry) {
				if (MATCOST.equals(en.getString("subelement.type"))) {
					Boolean supmaterielcount = (Boolean) this.getModel().getValue("supmaterielcount");
					Long subElement = en.getLong("subelement.id");
					BigDecimal rate = getCurRate(rateSet, costType, subElement);
					// With supmaterielcount off or a rate equal to BigDecimal.ZERO, the entry is
					// zeroed; equals compares scale, so a rate of 0.00 falls to the else branch
					// and also yields price 0.
					if (!supmaterielcount || BigDecimal.ZERO.equals(rate)) {
						en.set("price", 0);
						en.set("rate", 0);
					} else {
						rate = rate == null ? BigDecimal.ZERO : rate;
						// Example: type 001 prices 40 and 60 give sum 100; rate 5 gives price 100
						// × 5 / 100 = 5. Division by 100 always terminates, so divide needs no
						// rounding mode here.
						en.set("price", sum.multiply(rate).divide(new BigDecimal(100)));
						en.set("rate", rate);
					}
				}
				// Amount covers every entry, including type 001 and unchanged ones, after the type
				// 002 prices are replaced.
				amount = amount.add(en.getBigDecimal("price"));
			}
			pur.set("amount", amount);
		}
		SaveServiceHelper.save(newPurPrice);
	}

	/**
	 * Loads standard rate rows for all the given cost types at once, selecting entry-level fields
	 * so rows can be matched by cost type and sub-element.
	 */
	private static DynamicObjectCollection getRateInfo(Long[] costTypeIds) {
		QFilter qfCostType = new QFilter("costtype", "in", costTypeIds);
		return QueryServiceHelper.query(ENTITY_CAD_STDRATESETTING, "costtype,entryentity.subelement,entryentity.stdrate",
				new QFilter[] { qfCostType });
	}

	/**
	 * Returns the rate of the first row matching both cost type and sub-element, or
	 * BigDecimal.ZERO when none matches.
	 */
	private static BigDecimal getCurRate(DynamicObjectCollection rateInfo, Long costType, Long subElement) {
		for (DynamicObject rate : rateInfo) {
			if (costType.equals(rate.getLong("costtype")) && subElement.equals(rate.getLong("entryentity.subelement"))) {
				return rate.getBigDecimal("entryentity.stdrate");
			}
		}
		return BigDecimal.ZERO;
	}

}
