/*
 * Reads gray-upgrade settings from system properties on every call; Boolean.getBoolean is true
 * only for the text "true", in any case.
 */
package kd.bos.instance;

/**
 * The app groups of the cluster: whether gray upgrade is on, the property "upgrade.gray.enable",
 * and the main group of each app, the property "upgrade.appgroup.&lt;appid&gt;", else
 * "defaultGroup".
 */
public class AppGroup {

    public static boolean isGrayUpgrade() {
        return Boolean.getBoolean("upgrade.gray.enable");
    }

    public static String getMainAppGroup(String appid) {
        return System.getProperty("upgrade.appgroup." + appid, "defaultGroup");
    }
}
