/* Stand-in for the platform: string checks (the same as kd.bos.dataentity.utils.StringUtils). */
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
