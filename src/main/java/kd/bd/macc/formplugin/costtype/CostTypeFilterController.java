/*
 * Narrows cost type lookups by the app id of the page that hosts the lookup control or list. "sca"
 * allows types "0", "1" and "2" except CommonConstant.ACA_COST_TYPE_ID. "aca" allows types "1" and
 * "2" whose relation rows are plan cost, default simulation cost, or empty. Any other app id adds
 * no filter.
 */
package kd.bd.macc.formplugin.costtype;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 成本类型过滤
 */
public class CostTypeFilterController extends AbstractBasedataController {


    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        // "sca" is the fallback when the source is neither a lookup field nor a bill list.
        String appId = "sca";
        // 根据来源控件获取所在页面的应用标识
        if (event.getSource() instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
            appId = basedataEdit.getView().getFormShowParameter().getAppId();
        } else if (event.getSource() instanceof BillList) {
            BillList billList = (BillList) event.getSource();
            appId = billList.getView().getFormShowParameter().getAppId();
        }
        //按应用过滤成本类型
        if ("sca".equals(appId)) {
            event.getQfilters().add(new QFilter("type", "in", new String[]{"0", "1", "2"}));
            event.getQfilters().add(new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID));
        } else if ("aca".equals(appId)) {
            event.getQfilters().add(new QFilter("type", "in", new String[]{"1", "2"}));

            // 关联计划成本，或关联默认模拟成本，或无关联
            QFilter planFilter = new QFilter("costtypeentry.costtypeattr", "=", "2");
            QFilter filter = new QFilter("costtypeentry.costtypeattr", "=", "1");
            filter.and(new QFilter("costtypeentry.default", "=", Boolean.TRUE));
            QFilter entryFilter = new QFilter("costtypeentry.costtypeattr", "is null", null);
            event.getQfilters().add(planFilter.or(filter).or(entryFilter));
        }
    }
}
