/* Stand-in for the platform: integer fields. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class IntegerProp extends FieldProp {
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? 0 : (value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
    }
}
