/* Stand-in for the platform: converts an id to the primary key's database type. */
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {
    public static Object safeConvert(int dbType, Object value) {
        if (value == null) {
            return null;
        }
        if (dbType == Types.BIGINT) {
            return Long.valueOf(value.toString());
        }
        return value.toString();
    }
}
