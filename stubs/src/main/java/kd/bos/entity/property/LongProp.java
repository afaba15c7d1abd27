/* Stand-in for the platform: long fields and the primary key "id". */
package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return value == null || "".equals(value) ? 0L
                : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString()));
    }

    public int getDbType() {
        return Types.BIGINT;
    }
}
