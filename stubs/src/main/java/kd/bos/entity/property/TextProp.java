/* Stand-in for the platform: text and combo fields. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TextProp extends FieldProp {
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return value == null ? "" : value.toString();
    }
}
