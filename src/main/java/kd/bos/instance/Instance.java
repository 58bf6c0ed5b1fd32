/*
 * Reads this process's identity and role from system properties. The id is fixed when the class
 * loads, while the cluster name, flags and app ids are read on each call. StoreManager and
 * LivingLookout build their Redis keys from the id and cluster name.
 */
package kd.bos.instance;

import java.util.UUID;

/**
 * This process as a node of its cluster, described by system properties.
 */
public class Instance {

    /**
     * The default is a random UUID with its dashes removed, 32 hex digits; it is made even when
     * the property is set.
     */
    private static final String INSTANCE_ID = System.getProperty("instance.id", UUID.randomUUID().toString().replace("-", ""));

    /**
     * The property "instance.id", else an id made once for this process.
     */
    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    /**
     * The property "clusterName", else "default".
     */
    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }

    /**
     * The property "instance.webmserviceinone": web and microservice in one node.
     */
    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("instance.webmserviceinone");
    }

    /**
     * The property "instance.appsplit": this node serves only the apps of "appIds".
     */
    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appsplit");
    }

    /**
     * The property "appIds", comma-separated; null when unset.
     */
    public static String[] getAppIds() {
        String appIds = System.getProperty("appIds");
        // For example, " a , b " gives ["a", "b"]; a blank value counts as unset.
        return appIds == null || appIds.trim().isEmpty() ? null : appIds.trim().split("\\s*,\\s*");
    }
}
