/*
 * Maps each ConfigSense constant's name to its default resource path when the class loads, and
 * every one of the six constants has an entry. getDefaultConfigPath looks a path up by the
 * constant's name, and SaasLayer in this package uses it to build its path lists.
 */
package kd.bos.config;

import java.util.HashMap;
import java.util.Map;

public class DefaultConfigPath {
    public static final Map<String,String> DEFAULT_CONFIG_PATH = new HashMap<>();

    static {
        DEFAULT_CONFIG_PATH.put(ConfigSense.ActionConfig.name(),"/action/actionconfig.xml");
        DEFAULT_CONFIG_PATH.put(ConfigSense.APPStarter.name(),"/kd/bos/framework/lifecycle/appstart/appstarter.properties");
        DEFAULT_CONFIG_PATH.put(ConfigSense.CapacityLimit.name(),"/kd/bos/capacity/limiter/limits.properties");
        DEFAULT_CONFIG_PATH.put(ConfigSense.LimiterScene.name(),"/config/limiter-scene.yml");
        DEFAULT_CONFIG_PATH.put(ConfigSense.UnifiedThreadPool.name(),"/config/threadpoolconfig.xml");
        DEFAULT_CONFIG_PATH.put(ConfigSense.MqQueueConfig.name(),"/config/mqqueueconfig.xml");
    }

    /**
     * A null sense throws NullPointerException from name().
     */
    protected static String getDefaultConfigPath(ConfigSense sense){
        return DEFAULT_CONFIG_PATH.get(sense.name());
    }
}
