/*
 * Tests the dialog that keeps one default sub-element per element type, either globally (useorg 0)
 * or for one organisation. setUp saves orgs A and B under a root, five sub-elements and three
 * default rows: global 001=S1 at 1000 and 002=S3 at 2000, and orgA 002=S4 at 3000. open passes the
 * org as the useorg custom parameter, and the tests check which default each row shows, what its
 * F7s offer, how an edit flags a row and what OK writes and clears.
 */
package kd.bd.macc.formplugin.element;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class SubElementDefaultSetEditTest {
    /**
     * s4 is the only sub-element saved with control strategy 1; the rest use 5.
     */
    private long orgA, orgB, s1, s2, s3, s4, s5;

    @BeforeEach
    void setUp() {
        TestData.reset();
        long root = TestData.org("root", 0, "10");
        orgA = TestData.org("A", root, "10");
        orgB = TestData.org("B", root, "15");
        TestData.save("bos_user", "id", TestData.USER, "name", "u1");
        s1 = sub("S1", "001", "5");
        s2 = sub("S2", "001", "5");
        s3 = sub("S3", "002", "5");
        s4 = sub("S4", "002", "1");
        s5 = sub("S5", "003", "5");
        def(0L, "001", s1, 1000);
        def(0L, "002", s3, 2000);
        def(orgA, "002", s4, 3000);
    }

    private static long sub(String number, String type, String ctrl) {
        return (Long) TestData.save("cad_subelement", "number", number, "name", number, "type", type,
                "enable", "1", "syncflag", true, "ctrlstrategy", ctrl).getPkValue();
    }

    /**
     * time is epoch milliseconds, so the stored dates compare exactly in the assertions.
     */
    private static Object def(long org, String type, long sub, long time) {
        return TestData.save("cad_subelementdef", "useorg", org, "type", type, "subelement", sub, "modifier", TestData.USER, "modifydate", new Date(time)).getPkValue();
    }

    private static FormView open(Long useorg) {
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("useorg", useorg);
        return Host.openForm("cad_subelementdefset", p, new SubElementDefaultSetEdit());
    }

    /**
     * Reference fields come back as DynamicObjects; reducing them to primary keys lets tests
     * compare with the saved ids.
     */
    private static Object cell(FormView v, String field, int row) {
        Object value = v.getModel().getValue(field, row);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static List<Object> offered(ListShowParameter f7, String entity) {
        return QueryServiceHelper.query(entity, "id", f7.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "number")
                .stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void openShowsOrgDefaultElseGeneral() {
        FormView v = open(orgA);
        // Under orgA the grid has five rows, one per type up to 005, whatever defaults are stored.
        assertEquals(5, v.getModel().getEntryRowCount("entryentity"));
        assertEquals("005", cell(v, "type", 4));
        // Row 0 falls back to the global S1 but shows no modify date, row 1 shows orgA's own S4
        // with its date, and type 003 has no default, so row 2 is empty.
        assertEquals(s1, cell(v, "subelement", 0));
        assertNull(cell(v, "modifydate", 0));
        assertEquals(s4, cell(v, "subelement", 1));
        assertEquals(new Date(3000), cell(v, "modifydate", 1));
        assertNull(cell(v, "subelement", 2));
        // Clearing useorg switches to global defaults: row 1 now shows S3 and row 0 gains the
        // stored date and modifier.
        Host.setValue(v, "useorg", null, -1);
        assertEquals(s3, cell(v, "subelement", 1));
        assertEquals(new Date(1000), cell(v, "modifydate", 0));
        assertEquals(TestData.USER, cell(v, "modifier", 0));
        // Without an org the row 1 F7 offers only S3; with orgA it offers S3 and S4 and sets orgA
        // as the F7's use org.
        assertEquals(List.of(s3), offered(Host.f7(v, "subelement", 1), "cad_subelement"));
        PermissionServiceHelper.grant(TestData.USER, orgA, "cad_subelement", "47150e89000000ac");
        PermissionServiceHelper.grant(TestData.USER, orgB, "cad_subelement", "47150e89000000ac");
        // Permission is granted on both orgs, yet only orgA is offered.
        assertEquals(List.of(orgA), offered(Host.f7(v, "useorg", -1), "bos_org"));
        Host.setValue(v, "useorg", orgA, -1);
        ListShowParameter f7 = Host.f7(v, "subelement", 1);
        assertEquals(List.of(s3, s4), offered(f7, "cad_subelement"));
        assertEquals(orgA, f7.getUseOrgId());
        // Editing a cell flags that row for update and stamps the current user and a date;
        // untouched rows stay unflagged.
        Host.setValue(v, "subelement", s5, 2);
        assertEquals(true, cell(v, "update", 2));
        assertEquals(false, cell(v, "update", 0));
        assertEquals(TestData.USER, cell(v, "modifier", 2));
        assertNotNull(cell(v, "modifydate", 2));
    }

    @Test
    void okSavesFlaggedRowsAndClearsCache() {
        // orgA now holds two 002 rows, the older (500) pointing at S3; newest is the id of the S4
        // row dated 3000.
        def(orgA, "002", s3, 500);
        Object newest = QueryServiceHelper.queryOne("cad_subelementdef", "id", new QFilter("subelement", "=", s4).toArray()).get("id");
        FormView v = open(orgA);
        // With no flagged row, OK only reports that nothing needs changing.
        Host.click(v, "btnok");
        assertEquals("未找到需要修改的数据。", v.getMessages().get(0).text);
        Host.setValue(v, "subelement", s5, 2);
        // An emptied row blocks the save; the message counts from 1, so index 1 is reported as row
        // 2.
        Host.setValue(v, "subelement", null, 1);
        Host.click(v, "btnok");
        assertEquals("请录入第2行子要素。", v.getMessages().get(1).text);
        Host.setValue(v, "subelement", s3, 1);
        Host.click(v, "btnok");
        assertEquals("success", v.getMessages().get(2).kind);
        assertEquals(false, cell(v, "update", 2));
        assertEquals(s5, cell(v, "subelement", 2));
        // Afterwards orgA keeps one row per type, the row with id newest now holds S3, and both
        // global rows remain.
        List<String> stored = QueryServiceHelper.query("cad_subelementdef", "type,subelement", new QFilter("useorg", "=", orgA).toArray(), "type")
                .stream().map(r -> r.getString("type") + "=" + r.getLong("subelement")).collect(Collectors.toList());
        assertEquals(List.of("002=" + s3, "003=" + s5), stored);
        assertEquals(s3, QueryServiceHelper.queryOne("cad_subelementdef", "subelement", new QFilter("id", "=", newest).toArray()).get("subelement"));
        assertEquals(2, QueryServiceHelper.query("cad_subelementdef", "id", new QFilter("useorg", "=", 0L).toArray()).size());
        // The save ends with a dispatched clearSubElementConfigCache call whose only argument is
        // 0L.
        Object[] call = DispatchServiceHelper.getCalls().get(0);
        assertEquals("clearSubElementConfigCache", call[3]);
        assertArrayEquals(new Object[] {0L}, (Object[]) call[4]);
    }
}
