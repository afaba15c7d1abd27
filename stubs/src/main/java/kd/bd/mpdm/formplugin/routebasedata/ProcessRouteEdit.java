/* Stand-in for the platform: the process route bill plugin of the mpdm module that
 * CadRouterEditPlugin extends; its own rules are not part of this project. */
package kd.bd.mpdm.formplugin.routebasedata;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class ProcessRouteEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /** Fills row of the process grid from row i of the process entry. */
    protected void setFMMProcessValue3(TableValueSetter vs, int row, int i) {
    }
}
