/* Stand-in for the platform: a decimal field kind. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
