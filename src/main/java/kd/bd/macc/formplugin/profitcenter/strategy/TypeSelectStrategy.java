/*
 * Keeps only fields whose type matches a constraint property, for choosing a field of the same
 * kind as a given one. filterPro compares each candidate with property. MetaHelper.buildTree sets
 * unLimitFieldName before each base data field, and DefaultSelectStrategy reads property to limit
 * base data expansion under a profit-center constraint. Because it extends NoLowerAttrStrategy,
 * expanded base data lists all fields of the referenced type.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

public class TypeSelectStrategy extends NoLowerAttrStrategy {
	private boolean showSubInfo = false;
	/**
	 * 限定属性的相关约束
	 */
	private IDataEntityProperty property;
	/**
	 * 是否显示预测类型字段
	 */
	private boolean showItemClassProp = true;
	private boolean unLimitBaseData = false;
	private String unLimitFieldName = null;
	/**
	 * Type families that match each other: two fields match when both are instances of the same
	 * listed class, e.g. two TextProp fields.
	 */
	private static final Class<?>[] superClass = new Class[] { AmountProp.class, IntegerProp.class, QtyProp.class,
			TextProp.class, DateTimeProp.class, };

	public void setUnLimitFieldName(String unLimitFieldName) {
		this.unLimitFieldName = unLimitFieldName;
	}

	public void setShowSubInfo(boolean showSubInfo) {
		this.showSubInfo = showSubInfo;
	}

	@Override
	public boolean showSubInfo() {
		return showSubInfo;
	}

	public TypeSelectStrategy(IDataEntityProperty property) {
		this.property = property;
	}

	public TypeSelectStrategy(IDataEntityProperty property, boolean showItemClassProp) {
		this.property = property;
		this.showItemClassProp = showItemClassProp;
	}

	public void setUnLimitBaseData(boolean unLimitBaseData) {
		this.unLimitBaseData = unLimitBaseData;
	}

	@Override
	public boolean filterEntryPro(EntryType pro) {
		// The class comparison is exact, so only entries whose class is LinkEntryType itself are
		// dropped.
		return !pro.getClass().equals(LinkEntryType.class);
	}

	@Override
	public boolean filterPro(IDataEntityProperty pro) {
		boolean isFilter = false;
		if (this.isSpecialFilter()) {
			return this.specialFilter(pro);
		}
		// A field named through setUnLimitFieldName is kept whatever its type.
		if(unLimitFieldName!=null &&pro.getName().equals(unLimitFieldName)) {
			return true;
		}
		if (property instanceof ItemClassProp) {
//			 预测类型过滤出基础资料字段
			return pro instanceof BasedataProp;
		} else if (property instanceof FlexProp) {
//			辅助属性类型
			return pro instanceof FlexProp;
		} else if (property instanceof BasedataProp) {
			BasedataProp targetPro = (BasedataProp) property;
			isFilter = this.checkBaseDataProp(targetPro, pro);
		} else if (isSameSuperClass(this.property, pro, superClass)) {
			isFilter = true;
		} else if (this.property instanceof DecimalProp) {
			isFilter = pro instanceof DecimalProp;
		} else {
			isFilter = pro.getClass().equals(this.property.getClass());
		}
		return isFilter;
	}

	/**
	 * With unLimitBaseData, any base data field except a user field matches. Otherwise the
	 * referenced entity ids must be equal, e.g. both "bd_profitcenter", and a target with no
	 * entity id matches every base data field. Non-base-data fields never match.
	 */
	private boolean checkBaseDataProp(BasedataProp targetPro, IDataEntityProperty pro) {
		if (pro instanceof BasedataProp) {
			if (this.unLimitBaseData) {
				if (pro instanceof UserProp) {
					return false;
				}
				return true;
			}
			String baseEntityId = targetPro.getBaseEntityId();
			BasedataProp sourceProp = (BasedataProp) pro;
			String sourceEntityId = sourceProp.getBaseEntityId();
			if (baseEntityId == null) {
				return true;
			}
			return baseEntityId.equals(sourceEntityId);
		}
		return false;
	}

	/**
	 * True as soon as one listed class is assignable from both runtime classes.
	 */
	private boolean isSameSuperClass(Object targetProp, Object sourceProp, Class<?>... classes) {
		Class<?> targetClass = targetProp.getClass();
		Class<?> sourceClass = sourceProp.getClass();
		for (Class<?> clazz : classes) {
			if (clazz.isAssignableFrom(targetClass) && clazz.isAssignableFrom(sourceClass)) {
				return true;
			}
		}
		return false;
	}

	private boolean isSpecialFilter() {
		// 后期特殊条件单独限定在这里
		return false;
	}

	private boolean specialFilter(IDataEntityProperty pro) {
		this.property.getParent().getExtendName();
		return false;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

}
