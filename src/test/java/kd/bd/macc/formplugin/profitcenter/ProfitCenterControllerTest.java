/*
 * Checks that the profit center F7 of the batch set form lists the audited profit centers of the
 * use org passed as the org custom parameter and of its superiors, and every audited one when no
 * org is passed.
 */
package kd.bd.macc.formplugin.profitcenter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.macc.TestData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProfitCenterControllerTest {
    /** The profit center F7 of the batch set form opened for org. */
    private static List<String> lookup(String org) {
        FormShowParameter param = new FormShowParameter();
        param.setCustomParam("org", org);
        // Row index -1 targets the header field; the F7's own list filters are then run against
        // bd_profitcenter, sorted by number, so the result shows exactly what the plugin's filters
        // let through.
        List<QFilter> filters = Host.f7(Host.openForm("bd_batchsetprofitcenter", param, new BatchSetProfitCenterEditPlugin()),
                "profitcenter", -1).getListFilterParameter().getQFilters();
        return QueryServiceHelper.query("bd_profitcenter", "number", filters.toArray(new QFilter[0]), "number")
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
        assertEquals(List.of("P1", "P2"), lookup(String.valueOf(PcData.a)));
        // no use org: every audited one
        assertEquals(List.of("P1", "P2", "P3"), lookup(null));
    }
}
