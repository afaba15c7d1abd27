/*
 * Sets up the platform records for a profit center form and runs it for two orgs. It stores an org
 * tree with root HQ and child BR01, plus one profit center group, and grants user 1 profit center
 * rights on HQ only. For each org it opens a new profit center with the ProfitCenterEdit plugin
 * and prints the create org, the group, the create org's enabled state and the lookup filters. It
 * then fills in the number and name, saves, and prints the messages and all stored profit center
 * numbers.
 */
package example;

import kd.bd.macc.common.constant.CommonConstant;
import kd.bd.macc.formplugin.profitcenter.ProfitCenterEdit;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The start: does the platform's part for the profit center form. It stores two orgs and a group,
 * grants user 1 rights on the first org only, opens a new profit center with its real plugin,
 * opens the create org lookup, saves, then tries the same with the other org.
 */
public class Example {
    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        // The view is stored before any org because the structure rows written by org() refer to
        // view 15.
        save("bos_org_viewschema", "id", 15L, "number", "15");
        long head = org("HQ", 0L);
        long branch = org("BR01", head);
        long group = (Long) save("bd_profitcentergroup", "number", "G01", "name", "Sales", "type", "stdpcg",
                "status", "C", "enable", "1").getPkValue();
        PermissionServiceHelper.grant(1L, head, "bd_profitcenter", "");

        // HQ is handled first, then BR01. Only HQ was granted rights, so the two passes differ
        // only in permission.
        for (long org : new long[]{head, branch}) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            // The form receives the create org and group ids as custom params rather than as field
            // values.
            parameter.setCustomParam("createorg", org);
            parameter.setCustomParam("profitcentergroup", group);
            FormView view = Host.openForm("bd_profitcenter", parameter, new ProfitCenterEdit());
            DynamicObject data = view.getModel().getDataEntity();
            System.out.println("Opened a new profit center: createorg " + data.getString("createorg.number")
                    + ", group " + data.getString("profitcentergroup.name")
                    + ", createorg enabled " + view.getState(FormView.ENABLE, "createorg", -1));
            ListShowParameter lookup = Host.f7(view, "createorg", -1);
            System.out.println("Create org lookup filters: " + lookup.getListFilterParameter().getQFilters());
            // The number is built from the create org's number, for example "PC-HQ" on the first
            // pass.
            view.getModel().setValue("number", "PC-" + data.getString("createorg.number"));
            view.getModel().setValue("name", "Profit center of " + data.getString("createorg.number"));
            Host.operate(view, "save");
            // The query lists every stored profit center, so the second pass shows both saves
            // together.
            System.out.println("Save: messages " + view.getMessages() + ", stored profit centers "
                    + QueryServiceHelper.query("bd_profitcenter", "number", null).stream()
                    .map(r -> r.getString("number")).toList());
        }
    }

    private static long org(String number, long parent) {
        long id = (Long) save("bos_org", "number", number, "name", number, "orgpattern", CommonConstant.ORG_PATTERN_ID,
                "status", "C", "enable", "1").getPkValue();
        // A root has a child, so HQ gets isleaf false and BR01 gets true.
        save("bos_org_structure", "org", id, "parent", parent, "view", 15L, "isleaf", parent != 0);
        return id;
    }

    /**
     * Arguments come in field/value pairs. An odd count fails at fieldValues[i + 1], and the
     * method returns the first record from the save result.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return SaveServiceHelper.save(obj)[0];
    }
}
