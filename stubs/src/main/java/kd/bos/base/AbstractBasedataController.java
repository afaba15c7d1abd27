/* Stand-in for the platform: a base data controller adds core filters to lookups of its entity. */
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
    }
}
