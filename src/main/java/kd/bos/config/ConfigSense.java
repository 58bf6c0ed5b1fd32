/*
 * Lists the configuration kinds whose default resource paths DefaultConfigPath and SaasLayer
 * resolve.
 */
package kd.bos.config;

public enum  ConfigSense {
    ActionConfig,
    APPStarter,
    CapacityLimit,
    LimiterScene,
    UnifiedThreadPool,
    MqQueueConfig;
}
