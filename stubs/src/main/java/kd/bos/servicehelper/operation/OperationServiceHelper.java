/* Stand-in for the platform: runs an operation on stored records: save stores them, submit/audit/
 * unsubmit/unaudit set "status" or "billstatus" (A saved, B submitted, C audited), enable/disable set "enable"
 * ("1"/"0"), delete removes them. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.InMemoryStore;

public class OperationServiceHelper {
    /**
     * The stub only sets a few fields by operation key and runs no validators or operation
     * plugins, unlike the platform, which runs the operation configured for the entity.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrObjects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : pksOrObjects) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : InMemoryStore.find(entity, item);
            if (obj == null) {
                result.getAllErrorOrValidateInfo().add("No record " + item + " in " + entity);
                continue;
            }
            if ("delete".equals(operateKey)) {
                InMemoryStore.delete(entity, obj.getPkValue());
            } else {
                apply(operateKey, obj);
                SaveServiceHelper.save(obj);
            }
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static void apply(String operateKey, DynamicObject obj) {
        String field = obj.containsProperty("status") ? "status" : obj.containsProperty("billstatus") ? "billstatus" : null;
        String status = null;
        switch (operateKey) {
            case "save": status = field != null && "".equals(obj.getString(field)) ? "A" : null; break;
            case "submit": status = "B"; break;
            case "audit": status = "C"; break;
            case "unsubmit": case "unaudit": status = "A"; break;
            case "enable": case "disable":
                if (obj.containsProperty("enable")) {
                    obj.set("enable", "enable".equals(operateKey) ? "1" : "0");
                }
                break;
            default: break;
        }
        if (status != null && field != null) {
            obj.set(field, status);
        }
    }
}
