/* Stand-in for the platform: other modules' services are not here; each call is recorded and
 * answered with null. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

public class DispatchServiceHelper {
    private static final List<Object[]> CALLS = new ArrayList<>();

    public static synchronized <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(new Object[]{cloudId, appId, serviceName, methodName, params});
        return null;
    }

    /** The recorded calls: cloud, app, service, method, parameters. */
    public static synchronized List<Object[]> getCalls() {
        return CALLS;
    }
}
