/* Stand-in for the platform: date and time fields. */
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
