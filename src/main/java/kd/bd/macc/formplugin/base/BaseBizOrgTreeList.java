/*
 * Scopes a tree list to one business org kept in the page cache, and checks that org's permissions
 * before list operations run. When the filter panel starts, filterContainerInit rewrites every
 * common filter column on the org field with the orgs FilterHelper returns, and resetOrg seeds the
 * cache. A search click reads the chosen org from the custom filter, then stores it or clears it
 * according to permission. It then reruns the init with the args saved by the earlier init.
 * beforeShowBill and beforeDoOperation read the first cached org, falling back to "0", and pass it
 * on to the opened bill or to the permission check.
 */
package kd.bd.macc.formplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bd.macc.common.helper.ClickEventHelper;
import kd.bd.macc.common.helper.FilterHelper;
import kd.bd.macc.common.helper.PermissionHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class BaseBizOrgTreeList extends StandardTreeListPlugin {
    protected static final Log logger = LogFactory.getLog(BaseBizOrgTreeList.class);
    /**
     * Saved by filterContainerInit so filterContainerSearchClick can rerun the init. It stays null
     * when the list is opened as a lookup, because the init returns before saving it.
     */
    protected FilterContainerInitArgs filterContainerInitArgs = null;

    /**
     * Serves both as the prefix of org filter field names (for example "createorg.id") and as the
     * page-cache key for the selected org list. A subclass can reassign it.
     */
    protected String ORG_FIELD = "createorg";
    /**
     * Holds the outcome of the latest checkSpecificPermission call, which continueOperate exposes.
     */
    private boolean continueOp = true;

    public void filterContainerInit(FilterContainerInitArgs args)
    {
        // A null initName means only the ORG_FIELD prefix decides which columns are reset.
        filterContainerInit(args,null);
    }
    protected void filterContainerInit(FilterContainerInitArgs args,String initName)
    {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // In lookup mode no column is reset and the args are not saved.
        if(listShowParameter.isLookUp()) return;

        this.filterContainerInitArgs = args;

        for(FilterColumn filterColumn :args.getFilterContainerInitEvent().getCommonFilterColumns()){
            // Read on each pass because resetOrg writes the cache, so a later org column sees the
            // value an earlier one seeded.
            List<Object> orgIdList = getOrgCache();
            CommonFilterColumn commonFilterColumn=(CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // A column is kept only if its name starts with "<ORG_FIELD>." and, when initName is
            // given, also contains initName. With ORG_FIELD "createorg", "createorg.id" is kept
            // and "org.id" is skipped.
            if((StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) ||  !fieldName.startsWith(String.format("%s.", ORG_FIELD))){
                continue;
            }

            this.resetOrg( commonFilterColumn, orgIdList);
        }
    }

    /**
     * Replaces the column's options with the permitted orgs and makes the cached one, else the
     * first one, the default.
     * If no org is permitted, the column is left with no options and the cache is not touched.
     */
    protected void resetOrg( CommonFilterColumn commonFilterColumn, List<Object> orgIdList) {

        List<ComboItem> listcomitem = commonFilterColumn.getComboItems();
        listcomitem.clear();

        List<ComboItem> acctOrgs = FilterHelper.getOrgComboItems( getBillEntityId(), this.getView().getFormShowParameter().getAppId(),true );
        if(CadEmptyUtils.isEmpty(acctOrgs)){
            return;
        }

        commonFilterColumn.setComboItems(acctOrgs);
        ComboItem item = acctOrgs.get( 0 );
        String defVal = item.getValue();
        // An empty or missing cache is seeded with the first permitted org, so later reads of the
        // cache have a value; the default is the cached org.
        if(CadEmptyUtils.isEmpty( orgIdList )){
            orgIdList = Collections.singletonList( defVal );
        }
        commonFilterColumn.setDefaultValue(String.valueOf(orgIdList.get(0)));
        // Writing back keeps a seeded default, such as a single-item list with the first org's
        // value, for later getOrgCache calls.
        this.putOrgCache( orgIdList );
    }

    /**
     * Returns null when the cache entry is missing or empty, otherwise a list parsed from the
     * stored text.
     */
    protected List<Object> getOrgCache()
    {
        String orgId = getPageCache().get(ORG_FIELD);
        if(StringUtils.isNotEmpty(orgId))
        {
            try {
                return SerializationUtils.fromJsonString(orgId, List.class);

            }
            catch (Exception ex)
            {
                // cache may hold a single plain org id instead of a JSON list
                logger.error(ex);
                // A plain value such as "100" becomes a one-element list holding 100L. Text that
                // is neither JSON nor a number makes parseLong throw from here.
                Long org = Long.parseLong(orgId);
                List<Object> list = new ArrayList<>(10);
                list.add(org);
                return list;
            }
        }

        return null;
    }

    protected void putOrgCache(List<Object> vals)
    {
        // An empty list is stored as "[]", which getOrgCache returns as an empty list rather than
        // null. resetOrg and the readers treat both cases the same way.
        getPageCache().put(ORG_FIELD, SerializationUtils.toJsonString(vals));
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Each filter group maps to entries of "FieldName" and "Value" lists. Only the
        // "customfilter" group is examined.
        Map<String, List< Map<String, List<Object> >>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object> >> customfilter = filterValues.get("customfilter");
        if(customfilter == null || customfilter.isEmpty()){
            return;
        }
        String orgIdStr = "";
        // Every matching entry is processed in turn, so the cache ends up holding the result of
        // the last "<ORG_FIELD>.id" entry.
        for (int i = 0; i < customfilter.size(); i++) {
            Map<String, List<Object>> map = customfilter.get(i);
            List<Object> names = map.get("FieldName");
            if (String.format("%s.id", ORG_FIELD).equals(String.valueOf(names.get(0)))) {
                List<Object> vals = map.get("Value");

                if ((CadEmptyUtils.isEmpty(vals))) {
                    continue;
                }

                // Only the first selected value is checked against permissions.
                orgIdStr = (String) vals.get(0);

                // Holds the permitted org ids for this entity and app. A non-numeric orgIdStr
                // makes the parseLong below throw.
                List<Long> hasPermAccountOrgIds = FilterHelper.getOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId(), true);

                // Clearing the org stores an empty list, so resetOrg then falls back to the first
                // permitted org.
                if (CadEmptyUtils.isEmpty(orgIdStr)) {
                    this.putOrgCache(new ArrayList<>());
                    filterContainerInit(this.filterContainerInitArgs );
                } else if (!hasPermAccountOrgIds.contains(Long.parseLong(orgIdStr))) {
                    // no permission on the chosen org: clear the cache and drop the org filter
                    getPageCache().put(ORG_FIELD,SerializationUtils.toJsonString(new ArrayList<>()));
                    // Removes the org condition from this search so the refused org is not
                    // queried. The init that follows reseeds the cache with the first permitted
                    // org.
                    ClickEventHelper.deleteCustomFilter(args, ORG_FIELD+".id");
                    filterContainerInit(this.filterContainerInitArgs,null );
                } else {

                    // Stores every selected value, although later readers use only the first one.
                    this.putOrgCache(vals);

                    // Rerunning the init makes the chosen org the column's default value.
                    this.filterContainerInit(this.filterContainerInitArgs );
                }
            }
        }
    }

    /**
     * Limits the F7 picker on org fields to the orgs FilterHelper permits for this entity and app.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args){
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();

        if(!fieldName.startsWith(String.format("%s.", ORG_FIELD))){
            return;
        }

        List<ComboItem> acctOrgs = FilterHelper.getOrgComboItems( getBillEntityId(), this.getView().getFormShowParameter().getAppId(), true);

        if(CadEmptyUtils.isEmpty( acctOrgs )){
            // "1=0" matches no row, so the picker shows nothing when no org is permitted.
            args.getQfilters().add(QFilter.of("1=0",new Object[]{}));
            return;
        }

        List<Long> orgIds =  new ArrayList<>( 10 );
        for (ComboItem acctOrg : acctOrgs) {
            // Null or empty values are skipped so that parseLong never receives them.
            if(acctOrg != null && !CadEmptyUtils.isEmpty( acctOrg.getValue() )){
                orgIds.add( Long.parseLong( acctOrg.getValue() ) );
            }
        }

        args.getQfilters().add(new QFilter("id","in",orgIds));
    }

    /**
     * Gives the list entity's name, which is the key for both FilterHelper and the permission
     * check.
     */
    protected String getBillEntityId(){
        return ((IListView)this.getView()).getListModel().getDataEntityType().getName();
    }

    /**
     * Passes the first cached org to the opened bill under the ORG_FIELD key, or "0" when nothing
     * is cached. The value is passed as parsed, so it may be a String or a Long.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter bsp = e.getParameter();
        List<Object> orgCache= this.getOrgCache();
        bsp.setCustomParam(this.ORG_FIELD, orgCache == null || CadEmptyUtils.isEmpty(orgCache) ?
                "0" : orgCache.get(0));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        String appId = this.getView().getFormShowParameter().getAppId();
        List<Object> orgCache = this.getOrgCache();
        // Only the first cached org is checked, even when the cache holds several.
        String orgId = orgCache == null || CadEmptyUtils.isEmpty(orgCache) ? "0" : String.valueOf(orgCache.get(0));
        switch (operateKey) {
            case "new": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_NEW, args);
                break;
            }
            case "copy": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_COPY, args);
                break;
            }
            case "modify": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MODIFY, args);
                break;
            }
            case "delete":
            case "bizdelete": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DELETE, args);
                break;
            }
            case "submit": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_SUBMIT, args);
                break;
            }
            case "unsubmit": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNSUBMIT, args);
                break;
            }
            case "audit": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_AUDIT, args);
                break;
            }
            case "unaudit": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_UNAUDIT, args);
                break;
            }
            case "importdata": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MATALLOC_IMPORT, args);
                break;
            }
            case "exportlistbyselectfields":
            case "exportlist_expt":
            case "exportlist": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_MATALLOC_EXPORT, args);
                break;
            }
            case "disable":
            case "bizdisable": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_DISABLE, args);
                break;
            }
            case "enable": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_ENABLE, args);
                break;
            }
            // Any operation key not listed above, including custom ones, needs view permission.
            default: {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_VIEW, args);
                break;
            }
        }
    }
    /**
     * An empty orgId skips the check. A refusal shows a notification and cancels the operation.
     * continueOp is set back to true at the start, so each operation's check decides afresh.
     */
    protected void checkSpecificPermission(String appId, String orgId,  PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        continueOp = true;
        // A non-numeric orgId makes parseLong throw before any notification is shown.
        if (!CadEmptyUtils.isEmpty(orgId) && !PermissionHelper.checkPermission(appId, Long.parseLong(orgId), getBillEntityId(), permitItem.getKey())) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("该组织无“%1$s”的“%2$s”权限。", "PermissionListPlugin_1",
                            "bd-macc-formplugin", new Object[0]), getBillEntityName(), PermitItemEnum.getDesc(permitItem.getKey())));
            continueOp = false;
            args.setCancel(true);
        }
    }

    /**
     * Strips every occurrence of the localized resource PermissionListPlugin_0 from the caption.
     * replaceAll treats that text as a regular expression.
     */
    protected String getBillEntityName(){
        return ((IListView)this.getView()).getFormShowParameter().getCaption().replaceAll( ResManager.loadKDString("列表", "PermissionListPlugin_0",
                "bd-macc-formplugin", new Object[0]),"");
    }

    /**
     * Returns true until a check refuses, and again after the next check that passes.
     */
    public boolean continueOperate(){
        return continueOp;
    }

    /**
     * Has an empty body, so it does nothing unless a subclass overrides it.
     */
    protected void setCommonFelds(){

    }
}
