/* Stand-in for the platform: the licence service. No licence can be had here, so every check
 * refuses. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static boolean checkLicense(String entity) {
        return false;
    }
}
