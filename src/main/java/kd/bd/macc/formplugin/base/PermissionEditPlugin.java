/*
 * Checks, before a fixed set of bill operations, whether the org in the bill's own org field holds
 * the matching permission, and cancels the operation if it does not. beforeDoOperation reads the
 * org id from the data entity through getOrgKey, which defaults to "createorg.id". It then maps
 * the operation key to a permit item and calls checkSpecificPermission. Save is checked here,
 * while operations not listed pass with no check.
 */
package kd.bd.macc.formplugin.base;

import kd.bd.macc.common.enums.PermitItemEnum;
import kd.bd.macc.common.helper.PermissionHelper;
import kd.bd.macc.common.utils.CadEmptyUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class PermissionEditPlugin extends AbstractBillPlugIn {

    /**
     * Field path read from the bill's data entity. A subclass may point it at another org field.
     */
    protected String orgKey = "createorg.id";

    protected String getBillEntityId() {
        // Gives the bill entity's name, used as the entity key in the permission check.
        return this.getView().getModel().getDataEntityType().getName();
    }

    protected String getBillEntityName() {
        // Uses the form caption's localized value as the bill name in the refusal message.
        return this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        String appId = this.getView().getFormShowParameter().getAppId();

        // If the bill has no org yet and this comes back empty, checkSpecificPermission skips the
        // check.
        String orgId = this.getModel().getDataEntity().getString(this.getOrgKey());

        switch (operateKey) {
            case "new": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_NEW, args);
                break;
            }
            case "copy": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_COPY, args);
                break;
            }
            case "save": {
                checkSpecificPermission(appId, orgId, PermitItemEnum.ITEM_SAVE, args);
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
            // Other operations, such as import or export, are not checked in this plugin.
            default: {
                break;
            }
        }
    }

    /**
     * An empty orgId lets the operation pass, a refusal shows a notification and cancels it, and a
     * non-numeric orgId makes parseLong throw. No outcome flag is kept.
     */
    protected void checkSpecificPermission(String appId, String orgId,  PermitItemEnum permitItem, BeforeDoOperationEventArgs args) {
        if (!CadEmptyUtils.isEmpty(orgId) && !PermissionHelper.checkPermission(appId, Long.parseLong(orgId), getBillEntityId(), permitItem.getKey())) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("该组织无“%1$s”的“%2$s”权限，请联系管理员。", "PermissionBillPlugin_2",
                                    "macc-cad-formplugin", new Object[0]),
                            getBillEntityName(),
                            PermitItemEnum.getDesc(permitItem.getKey())));
            args.setCancel(true);
        }
    }

    /**
     * beforeDoOperation calls this instead of reading orgKey directly, so a subclass can override
     * either one.
     */
    public String getOrgKey() {
        return orgKey;
    }
}
