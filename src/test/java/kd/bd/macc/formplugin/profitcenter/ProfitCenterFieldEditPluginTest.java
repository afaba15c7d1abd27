/*
 * Tests the profit center field map form, which on choosing a business bill fills one entry row
 * per profit center field of that bill, each with preset source rows, and opens tree pickers for
 * the key, base data and value fields. open() resets the data, registers fm_testbill as a business
 * object and opens the map in ADDNEW; pick drives one picker by clicking, returning a node to the
 * parent and closing it.
 */
package kd.bd.macc.formplugin.profitcenter;

import static kd.bd.macc.formplugin.profitcenter.strategy.MetaHelperTest.ids;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ProfitCenterFieldEditPluginTest {
    private FormView view;

    private void open() {
        TestData.reset();
        TestData.save("bos_businessobject", "id", "fm_testbill", "number", "fm_testbill", "name", "测试单据");
        BillShowParameter p = new BillShowParameter();
        p.setStatus(OperationStatus.ADDNEW);
        view = Host.openForm("bd_profitcenterfieldmap", p, new ProfitCenterFieldEditPlugin());
    }

    /** Clicks the key on that row / source row; the picker returns its node. Gives the tree shown. */
    private String pick(String key, int row, int subRow, String id, String text) {
        // Both current rows are set before the click so the node the picker returns lands on that
        // entry row and source row.
        view.getModel().setEntryCurrentRowIndex("entryentity", row);
        view.getModel().setEntryCurrentRowIndex("subentryentity", subRow);
        // Counting shown forms first tells a refused click, which opens nothing and yields null,
        // from one that opened a picker, which is then the form at index shown.
        int shown = view.getShownForms().size();
        Host.click(view, key);
        if (view.getShownForms().size() == shown) {
            return null;
        }
        FormShowParameter fp = view.getShownForms().get(shown);
        assertEquals("bd_colstree_select", fp.getFormId());
        FormView picker = new FormView(fp);
        // A null id sends null back, as a picker closed without a choice; otherwise a one-node
        // JSON array with the given id and text.
        picker.returnDataToParent(id == null ? null : "[{\"id\":\"" + id + "\",\"text\":\"" + text + "\"}]");
        picker.close();
        return (String) fp.getCustomParam("p_jsontree");
    }

    private List<String> col(String field, DynamicObjectCollection rows) {
        List<String> values = new ArrayList<>();
        rows.forEach(r -> values.add(r.getString(field)));
        return values;
    }

    private DynamicObject source(int row, int subRow) {
        return view.getModel().getEntryEntity("entryentity").get(row).getDynamicObjectCollection("subentryentity").get(subRow);
    }

    private String lastMessage() {
        return view.getMessages().get(view.getMessages().size() - 1).toString();
    }

    @Test
    void billPick() {
        open();
        // Without a business bill no picker opens and a tip is shown instead.
        assertNull(pick("pffieldkey", 0, 0, null, null));
        assertEquals("tip: 业务对象为空，请先选择业务对象。", lastMessage());
        Host.setValue(view, "businessbill", "fm_testbill", -1);
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Setting businessbill creates three rows, one per profit center field of the bill,
        // including those in nested entries, keyed by their dotted path.
        assertEquals(List.of("profitcenter", "billentry.entrypc", "billentry.subentry.subpc"), col("pffieldkey", rows));
        assertEquals(List.of("利润中心", "明细.分录利润中心", "明细.子分录.子分录利润中心"), col("pffieldname", rows));
        assertEquals(List.of("WBS", "项目", "产品线", "物料", "成本中心", "业务单元"),
                col("sourcebdname", rows.get(2).getDynamicObjectCollection("subentryentity")));
        assertTrue(rows.get(1).getBoolean("pfrequired"));
        assertEquals("测试单据", view.getModel().getValue("name"));
        assertFalse(((String) view.getModel().getValue("number")).isEmpty());
    }

    @Test
    void pickersAndEdits() {
        open();
        Host.setValue(view, "businessbill", "fm_testbill", -1);
        // mapped profit center fields are left out; a manual key edit clears its pair
        assertFalse(ids(pick("pffieldkey", 0, 0, null, null)).contains("billentry.entrypc"));
        Host.setValue(view, "pffieldkey", "x", 1);
        // Concatenating both values checks in one assertion that name and key were both emptied.
        assertEquals("", view.getModel().getValue("pffieldname", 1) + "" + view.getModel().getValue("pffieldkey", 1));
        // Once row 1's key is cleared, its own field no longer counts as mapped, so the picker
        // offers it again.
        assertTrue(ids(pick("pffieldkey", 1, 0, "billentry.entrypc", "明细.分录利润中心")).contains("billentry.entrypc"));
        assertEquals("billentry.entrypc", view.getModel().getValue("pffieldkey", 1));
        // a base data source fills its type and the base data's first profit center field
        List<String> tree = ids(pick("sourcebdfield", 0, 3, "billentry.material", "明细.物料"));
        assertEquals(List.of("0", "org", "handler", "auxpty", "billentry", "billentry.material"), tree);
        // row() joins source name, field, base data type, profit center name and field; picking
        // the material fills all five.
        assertEquals("明细.物料|billentry.material|fm_material|利润中心|profitcenter", row(source(0, 3)));
        assertEquals(List.of("0", "useorg", "profitcenter", "profitcenter.createorg"),
                ids(pick("sourcepffield", 0, 3, "profitcenter.createorg", "利润中心.创建组织")));
        assertEquals("profitcenter.createorg", source(0, 3).getString("sourcepffield"));
        // a business unit source has no profit center field; a preset row has no type yet
        pick("sourcebdfield", 0, 5, "org", "业务单元");
        // A business unit source gets bos_org as its type but leaves both profit center columns
        // empty.
        assertEquals("业务单元|org|bos_org||", row(source(0, 5)));
        assertNull(pick("sourcepffield", 0, 5, null, null));
        assertEquals("tip: 当前行对应的基础资料是业务单元字段，不需要配置取值字段。", lastMessage());
        // Source row 0 is a preset row with no base data type yet, so the value picker is refused.
        assertNull(pick("sourcepffield", 0, 0, null, null));
        assertEquals("tip: 请先选择基础资料名称。", lastMessage());
        Host.setValue(view, "sourcebdfield", "y", 3);
        // A manual edit of the base data field empties every column of that source row.
        assertEquals("||||", row(source(0, 3)));
    }

    private static String row(DynamicObject r) {
        return String.join("|", r.getString("sourcebdname"), r.getString("sourcebdfield"), r.getString("sourcebdtype"),
                r.getString("sourcepfname"), r.getString("sourcepffield"));
    }

    @Test
    void saveAndEnable() {
        open();
        Host.setValue(view, "businessbill", "fm_testbill", -1);
        pick("sourcebdfield", 0, 3, "billentry.material", "明细.物料");
        Host.operate(view, "save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(pk, "bd_profitcenterfieldmap").getDynamicObjectCollection("entryentity");
        assertEquals(List.of("明细.物料"), col("sourcebdname", rows.get(0).getDynamicObjectCollection("subentryentity")));
        // Preset source rows left without a base data field are not stored: row 0 keeps only the
        // material row and row 1 keeps none.
        assertTrue(rows.get(1).getDynamicObjectCollection("subentryentity").isEmpty());
        // itemClick gives false because enabling waits for a confirmation; Cancel leaves enable
        // empty and Yes sets it to 1.
        assertFalse(Host.itemClick(view, "bar_enable", "enable"));
        Host.confirm(view, MessageBoxResult.Cancel);
        assertEquals("", view.getModel().getValue("enable"));
        Host.confirm(view, MessageBoxResult.Yes);
        assertEquals("1", view.getModel().getValue("enable"));
        Host.itemClick(view, "bar_disable", "disable");
        Host.confirm(view, MessageBoxResult.Yes);
        // Disable is checked on the reloaded record, so it proves the confirmed disable was saved,
        // not just set on the model.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(pk, "bd_profitcenterfieldmap").get("enable"));
    }
}
