/* Stand-in for the platform: a base data field kind. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
