/*
 * Backs a dialog where one cost type is linked to an account cost type, a plan cost type, a
 * default simulation cost type and a multi-select list of simulation cost types. Every setting
 * comes from the form's custom params: the editing record's "id" and "type", the currency, the use
 * org and the existing links. Those params shape the F7 lookup filters, preset and lock fields
 * before binding, and are read again on OK. When OK is clicked, three checks run in turn, and only
 * if all pass is a map of the chosen ids returned to the parent and the dialog closed.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @描述 成本类型设置编辑
 */
public class CostTypeSettingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

    /**
     * Hooks the OK button to click and the four cost-type pickers to beforeF7Select, so one
     * handler filters every lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定控件
        Button confirm = (Button) this.getView().getControl("btnok");
        // 添加事件监听
        confirm.addClickListener(this);

        BasedataEdit accountCost = (BasedataEdit) getControl("accountcost");
        accountCost.addBeforeF7SelectListener(this);
        BasedataEdit planCost = (BasedataEdit) getControl("plancost");
        planCost.addBeforeF7SelectListener(this);
        BasedataEdit simulationCost = (BasedataEdit) getControl("simulationcost");
        simulationCost.addBeforeF7SelectListener(this);
        MulBasedataEdit mulsimulationcost = (MulBasedataEdit) getControl("mulsimulationcost");
        mulsimulationcost.addBeforeF7SelectListener(this);
    }


    /**
     * Narrows each picker's list by cost-type code ("0" account, "2" plan, "1" simulation), by the
     * "currey" param's currency and, when one is returned, by the base-data control filter for the
     * use org.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        Map<String, Object> params =getView().getFormShowParameter().getCustomParams();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        String propertyName = property.getName();
        QFilter baseDataFilter = null;
        switch (propertyName){
            case "accountcost":
                // Without custom params there is no currency or org to filter by, so the
                // never-true condition 1 != 1 makes the lookup show no rows.
                if (params==null){
                    qFilters.add(new QFilter("1","!=",1));
                    return;
                }
                qFilters.add(new QFilter("type","=","0"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                baseDataFilter = getCtrlBaseDataFilter(params);
                if(baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
                break;
            case "plancost":
                if (params==null){
                    qFilters.add(new QFilter("1", "!=", 1));
                    return;
                }
                qFilters.add(new QFilter("type","=","2"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                baseDataFilter = getCtrlBaseDataFilter(params);
                if(baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
                break;
            // The default simulation field and the multi-select field share one filter, so both
            // offer only type "1" records.
            case "simulationcost":
            case "mulsimulationcost":
                if (params==null){
                    qFilters.add(new QFilter("1","!=",1));
                    return;
                }
                qFilters.add(new QFilter("type","=","1"));
                qFilters.add(new QFilter("currency","=",params.get("currey")));
                baseDataFilter = getCtrlBaseDataFilter(params);
                if(baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
                break;
            // Any other property gets no extra filter.
            default:
                break;
        }
    }


    /**
     * 获取成本类型基础资料控制过滤
     */
    private static QFilter getCtrlBaseDataFilter(Map<String, Object> params) {
        // The org comes from the "useorg" param when present, for example 100L parsed from "100",
        // and otherwise from the current request's org; a non-numeric value throws
        // NumberFormatException.
        Long currAcctOrg;
        Object useOrg = params.get("useorg");
        if(useOrg != null){
            currAcctOrg = Long.parseLong(String.valueOf(useOrg));
        }else{
            currAcctOrg = RequestContext.getOrCreate().getOrgId();
        }
        // Callers add the returned filter only when it is not null.
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype",
                currAcctOrg);
    }

    /**
     * Loads existing links from the params into the model before the view binds. Account and plan
     * fields are locked once their cost type is used elsewhere, and the field matching the edited
     * record's own type is then set to its id and locked.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params =getView().getFormShowParameter().getCustomParams();
        if(params != null){
            IDataModel model = getModel();
            // "type" must be present whenever params exist, or toString throws.
            String type = params.get("type").toString();
            Object id = params.get("id");
            Object accountCost = params.get("accountcost");
            if (accountCost != null) {
                model.setValue("accountcost",accountCost);
                // An account cost type that has effective-calculation results can no longer be
                // swapped.
                getView().setEnable(!costTypeHasUsed(Long.parseLong(accountCost.toString()),"0"), "accountcost");

            }
            Object simulationCost = params.get("simulationcost");
            if (simulationCost != null) {
                model.setValue("simulationcost",simulationCost);
            }
            Object planCost = params.get("plancost");
            if (planCost != null) {
                model.setValue("plancost",planCost);
                // The "1" argument selects costTypeHasUsed's non-"0" branch, which looks in the
                // plan cost calculation log.
                getView().setEnable(!costTypeHasUsed(Long.parseLong(planCost.toString()),"1"), "plancost");
            }
            Object mulsimulationcost = params.get("mulsimulationcost");
            if (mulsimulationcost != null) {
                // The param is cast to a list of ids and passed as an array to fill the
                // multi-select field.
                List<Long> mulSimulationCostIds =(List<Long>) mulsimulationcost;
                model.setValue("mulsimulationcost",mulSimulationCostIds.toArray());
            }
            // Runs after the presets above, so the record's own id overrides any preset for its
            // field. For example, type "1" puts id in simulationcost and disables it.
            if ("0".equals(type)) {
                model.setValue("accountcost",id);
                getView().setEnable(false, "accountcost");
            } else if ("1".equals(type)) {
                model.setValue("simulationcost",id);
                getView().setEnable(false, "simulationcost");
            } else {
                model.setValue("plancost",id);
                getView().setEnable(false, "plancost");
            }
        }
    }

    /**
     * Acts only on the OK button.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(key.equals("btnok")){
            IDataModel model = getModel();
            Map<String, Object> returnMap = new HashMap<>(5);
            Map<String, Object> params =getView().getFormShowParameter().getCustomParams();
            // "id" is cast straight to Long, so the param must hold a Long or this throws
            // ClassCastException.
            Long id = (Long) params.get("id");
            returnMap.put("accountCost",model.getDataEntity().getLong("accountcost.id"));
            returnMap.put("planCost",model.getDataEntity().getLong("plancost.id"));
            returnMap.put("simulationCost",model.getDataEntity().getLong("simulationcost.id"));
            returnMap.put("id",id);
            DynamicObjectCollection mulSimulationCosts = model.getDataEntity().getDynamicObjectCollection("mulsimulationcost");
            List<Long> mulSimulationCostIds = new ArrayList<>(10);
            for (DynamicObject mulSimulationCost : mulSimulationCosts) {
                // Each multi-select row holds the referenced record's id under "fbasedataid_id".
                // Empty ids are skipped, so only real selections are returned.
                long simulationCostId = mulSimulationCost.getLong("fbasedataid_id");
                if (!CadEmptyUtils.isEmpty(simulationCostId)) {
                    mulSimulationCostIds.add(simulationCostId);
                }
            }
            //aca应用中，若默认模拟成本为空，则清空多模拟成本类型
            if ("aca".equals(this.getView().getFormShowParameter().getAppId())
                    && CadEmptyUtils.isEmpty(model.getDataEntity().getLong("simulationcost.id"))) {
                mulSimulationCostIds.clear();
            }
            returnMap.put("mulsimulationCost", mulSimulationCostIds);
            // The list is also written into the shared custom params map, because
            // uniqueMulCostTypeCheck reads it from there.
            params.put("mulsimulationCost", mulSimulationCostIds);
            // The checks short-circuit left to right, so only the first failing check shows its
            // tip. The dialog stays open unless all three pass.
            if (uniquenessCheck(params) && checkDefaultSimulationCost(mulSimulationCostIds, model.getDataEntity().getDynamicObject("simulationcost"), this.getView().getFormShowParameter().getAppId()) && uniqueMulCostTypeCheck(params, this.getView().getFormShowParameter().getAppId())) {
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }

    /**
     * Outside the aca app, a chosen default simulation cost type must also be among the
     * multi-select ids; otherwise its number and name are shown and the check fails.
     */
    private boolean checkDefaultSimulationCost(List<Long> mulSimulationCostIds, DynamicObject defaultSimulationCost, String appId) {
        //aca应用无此校验
        if ("aca".equals(appId)) {
            return Boolean.TRUE;
        }
        if (defaultSimulationCost != null && !CadEmptyUtils.isEmpty(defaultSimulationCost)
                && !mulSimulationCostIds.contains(defaultSimulationCost.getLong("id"))) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("默认模拟成本“编码：%1$s；名称：%2$s”需包含在模拟成本中。",
                            "CostTypeSettingEditPlugin_5", "bd-macc-formplugin"),
                    defaultSimulationCost.getString("number"), defaultSimulationCost.getString("name")));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * 核算成本类型、计划成本类型唯一性校验
     */
    private boolean uniquenessCheck(Map<String, Object> params) {
        // Checks that the chosen plan and account cost types are not already bound, through entry
        // rows, to some other non-simulation cost type.
        IDataModel model = getModel();
        Long accountId = model.getDataEntity().getLong("accountcost.id");
        Long planId = model.getDataEntity().getLong("plancost.id");
        String type = params.get("type").toString();
        boolean checkPass = true;
        // Holds both selected ids, used by the "in" filter for type "1" and to exclude the two
        // selected records themselves.
        Set<Long> ids = new HashSet<>(5);
        ids.add(planId);
        ids.add(accountId);
        // The check runs only when both account and plan are chosen; otherwise it passes.
        if (!CadEmptyUtils.isEmpty(accountId) && !CadEmptyUtils.isEmpty(planId)) {
            QFilter filter = null;
            // The edited type decides what to look for: an account record ("0") looks for its plan
            // id, a simulation record ("1") looks for either id, and anything else looks for its
            // account id.
            if ("0".equals(type)) {
                filter = new QFilter("costtypeentry.costtype", "=", planId);
            } else if ("1".equals(type)) {
                filter = new QFilter("costtypeentry.costtype", "in", ids);
            } else {
                filter = new QFilter("costtypeentry.costtype", "=", accountId);
            }
            filter.and("id", "not in", ids);
            // Records of type "1" are ignored, so only account and plan records count as
            // conflicting owners.
            filter.and("type", "!=", "1");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,number,name,type,costtypeentry.costtype.name costTypeName", new QFilter[]{filter});
            if (!CadEmptyUtils.isEmpty(dynamicObjects)) {
                checkPass = false;
                StringBuilder sb = new StringBuilder();
                // One message per matching entry row is joined into a single tip.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    sb.append(String.format(ResManager.loadKDString("%1$s已被“%2$s/%3$s”成本类型绑定，请选择其他成本类型。",
                            "CostTypeSettingEditPlugin_3", "bd-macc-formplugin"),dynamicObject.getString("costTypeName"),dynamicObject.getString("number"),dynamicObject.getString("name")));
                }
                this.getView().showTipNotification(sb.toString());
            }
        }
        return checkPass;
    }

    /**
     * Outside the aca app, fails when any chosen simulation cost type already sits in the entries
     * of an account cost type other than the selected one.
     */
    private boolean uniqueMulCostTypeCheck(Map<String, Object> params, String appId) {
        //aca应用无需此校验
        if ("aca".equals(appId)) {
            return Boolean.TRUE;
        }
        IDataModel model = getModel();
        Long accountId = model.getDataEntity().getLong("accountcost.id");
        String type = params.get("type").toString();
        List<Long> mulSimulationCostIds = (List<Long>) params.get("mulsimulationCost");
        // Passes when no account cost type or no simulation ids are chosen.
        if (!CadEmptyUtils.isEmpty(accountId) && !CadEmptyUtils.isEmpty(mulSimulationCostIds)) {
            //仅核算成本、计划成本才需要此校验
            if (!"0".equals(type) && !"2".equals(type)) {
                return Boolean.TRUE;
            }
            // Finds type "0" records, other than the selected account, whose entries reference any
            // chosen simulation id.
            QFilter filter = new QFilter("costtypeentry.costtype", "in", mulSimulationCostIds);
            filter.and("id", "!=", accountId);
            filter.and("type", "=", "0");
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,number,name,type,costtypeentry.costtype.number costTypeNumber,costtypeentry.costtype.name costTypeName", new QFilter[]{filter});
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                return Boolean.TRUE;
            }
            // Groups the rows by the owning account's "number@name" into a set of simulation
            // "number@name" strings, so a repeated row yields one message. For example, rows (A2,
            // S1) and (A2, S1) give A2 → {S1}.
            Map<String, Set<String>> infoMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                String number = dynamicObject.getString("number");
                String name = dynamicObject.getString("name");
                String key = number + "@" + name;
                String value = dynamicObject.getString("costTypeNumber") + "@" + dynamicObject.getString("costTypeName");
                infoMap.computeIfAbsent(key, p -> new HashSet<>()).add(value);
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Set<String>> info : infoMap.entrySet()) {
                String hsCostTypeStr = info.getKey();
                // Splits the key back into number at index 0 and name at index 1 for the message.
                String[] hsCostType = hsCostTypeStr.split("@");
                Set<String> mnCostTypeStrs = info.getValue();
                for (String mnCostTypeStr : mnCostTypeStrs) {
                    String[] mnCostType = mnCostTypeStr.split("@");
                    sb.append(String.format(ResManager.loadKDString("模拟成本类型“编码：%1$s、名称：%2$s”在核算成本类型“编码：%3$s、名称：%4$s”下存在，请先在对应核算成本类型下删除该模拟成本类型。",
                            "CostTypeSettingEditPlugin_4", "bd-macc-formplugin"), mnCostType[0], mnCostType[1], hsCostType[0], hsCostType[1]));
                }
            }
            // An empty message means nothing was reported, so the check passes.
            if (CadEmptyUtils.isEmpty(sb.toString())) {
                return Boolean.TRUE;
            }
            this.getView().showTipNotification(sb.toString());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Tells whether a cost type already has downstream data: code "0" looks in effective
     * calculation results by costtype, and any other code looks in the plan cost calculation log
     * by plancosttype.
     */
    private boolean costTypeHasUsed(long costType, String type) {
        String entityNum = "";
        QFilter filter = null;
        if ("0".equals(type)) {
            entityNum = "cad_calceffectiveresult";
            filter = new QFilter("costtype", "=", costType);
        } else {
            entityNum = "sca_plancostcalclog";
            filter = new QFilter("plancosttype", "=", costType);
        }
        // Reports only whether a matching row exists; no rows are loaded.
        return  QueryServiceHelper.exists(entityNum,new QFilter[]{filter});

    }
}
