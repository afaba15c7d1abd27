package kd.bd.macc.common.constant;

/**
 * Constants shared by the plugins of this module.
 */
public class CommonConstant {

    /** Id of the fixed cost type record that belongs to the aca app; other apps never list it. */
    public static final long ACA_COST_TYPE_ID = 1000001L;

    /** Org pattern (bos_org_pattern id) of the orgs that may own profit centers and profit center groups. */
    public static final long ORG_PATTERN_ID = 1L;

    private CommonConstant() {
    }
}
