/* Stand-in for the platform: decimal fields. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DecimalProp extends FieldProp {
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : value;
        }
        return new BigDecimal(value.toString());
    }
}
