package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterControllerTest {
    private static List<String> lookup(BasedataControllerSourceEnum source, long useOrg) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("bd_profitcenter");
        list.setUseOrgId(useOrg);
        BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(list, source, list);
        new ProfitCenterController().buildBaseDataCoreFilter(e);
        return QueryServiceHelper.query("bd_profitcenter", "number", e.getQfilters().toArray(new QFilter[0]), "number")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void lookupsOfferAuditedProfitCentersOfUseOrgAndSuperiors() {
        TestData.reset();
        PcData.orgs();
        PcData.pc("P1", PcData.g, null, "C");
        PcData.pc("P2", PcData.a, null, "C");
        PcData.pc("P3", PcData.b, null, "C");
        PcData.pc("P4", PcData.a, null, "A");
        assertEquals(List.of("P1", "P2"), lookup(BasedataControllerSourceEnum.F7, PcData.a));
        assertEquals(List.of("P1", "P3"), lookup(BasedataControllerSourceEnum.FUZZY, PcData.b));
        assertEquals(List.of("P1"), lookup(BasedataControllerSourceEnum.TREE, PcData.g));
        // no use org: every audited one; a plain list lookup is not narrowed
        assertEquals(List.of("P1", "P2", "P3"), lookup(BasedataControllerSourceEnum.F7, 0L));
        assertEquals(List.of("P1", "P2", "P3", "P4"), lookup(BasedataControllerSourceEnum.LIST, PcData.a));
    }
}
