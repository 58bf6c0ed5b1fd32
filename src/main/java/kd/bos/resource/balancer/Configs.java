/*
 * Switches for the resource balancer, read from JVM system properties.
 */
package kd.bos.resource.balancer;

public class Configs {

    /**
     * The property "resource.balancer.metrics.reporter.enable", off by default.
     */
    public static boolean isMetricsReporterEnable() {
        // Boolean.getBoolean is true only for the text "true" in any letter case; a missing
        // property or any other text gives false.
        return Boolean.getBoolean("resource.balancer.metrics.reporter.enable");
    }
}
