/* Stand-in for the platform: date and time fields. */
package kd.bos.entity.property;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    /** A text "yyyy-MM-dd" (a metadata default) becomes that day's local midnight. */
    @Override
    public Object convert(Object value) {
        return value instanceof String ? Date.from(LocalDate.parse((String) value).atStartOfDay(ZoneId.systemDefault()).toInstant()) : value;
    }
}
