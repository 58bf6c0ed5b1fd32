/*
 * Holds sticky-session load-balancing settings as static fields that static initializers fill when
 * the class loads: a master switch, an MQ switch, the bucket count per provider and an MQ
 * direct-RPC timeout. The non-final fields register ConfigurationUtil change listeners and reread
 * their values when notified, so readers see updates without a restart. The master switch is final
 * and never changes after load.
 */
package kd.bos.stickysession;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class StickySessionConstants {

    private static final String STICKYSESSION_LB_ENABLE_KEY = "stickysession.lb.enable";
    // 总开关，默认关闭
    public static final boolean STICKYSESSION_LB_ENABLE_VALUE = Boolean.getBoolean(STICKYSESSION_LB_ENABLE_KEY);

    private static final String STICKYSESSION_LB_MQ_ENABLE_KEY = "stickysession.lb.mq.enable";
    // MQ开关，默认与总开关一致
    public static boolean STICKYSESSION_LB_MQ_ENABLE_VALUE = STICKYSESSION_LB_ENABLE_VALUE;
    static {
        // Boolean.getBoolean reads a system property. The MQ switch therefore overrides the master
        // value only when the master switch is on and the property is set; with the master switch
        // off, the MQ switch stays false.
        if (STICKYSESSION_LB_ENABLE_VALUE) {
            if (StringUtils.isNotEmpty(System.getProperty(STICKYSESSION_LB_MQ_ENABLE_KEY))) {
                STICKYSESSION_LB_MQ_ENABLE_VALUE = Boolean.getBoolean(STICKYSESSION_LB_MQ_ENABLE_KEY);
            }
        }
        ConfigurationUtil.observeChange(STICKYSESSION_LB_MQ_ENABLE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // The listener rereads the system property instead of using newValue, and ignores
                // changes while the master switch is off.
                if (STICKYSESSION_LB_ENABLE_VALUE) {
                    STICKYSESSION_LB_MQ_ENABLE_VALUE = Boolean.getBoolean(STICKYSESSION_LB_MQ_ENABLE_KEY);
                }
            }
        });
    }

    // 一致性哈希为每个服务提供者启用的bucket数量，默认为1
    public static final String STICKYSESSION_LB_PROVIDER_SIZE_KEY = "stickysession.lb.provider.size";
    public static int STICKYSESSION_LB_PROVIDER_SIZE_VALUE = 1;
    static {
        // The first value comes from ConfigurationUtil with 1 as the default. The listener instead
        // rereads it with Integer.getInteger, which keeps the current value when the system
        // property is missing or not a valid integer.
        STICKYSESSION_LB_PROVIDER_SIZE_VALUE = ConfigurationUtil.getInteger(STICKYSESSION_LB_PROVIDER_SIZE_KEY, STICKYSESSION_LB_PROVIDER_SIZE_VALUE);
        ConfigurationUtil.observeChange(STICKYSESSION_LB_PROVIDER_SIZE_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                STICKYSESSION_LB_PROVIDER_SIZE_VALUE = Integer.getInteger(STICKYSESSION_LB_PROVIDER_SIZE_KEY, STICKYSESSION_LB_PROVIDER_SIZE_VALUE);
            }
        });
    }

    // 消息队列调用直联rpc超时时间
    private static final String STICKYSESSION_LB_MQ_RPC_TIMEOUT_KEY = "stickysession.lb.mq.rpc.timeout";
    /**
     * Uses the same load-and-reload pattern as the provider size, with 1780000 as the default.
     */
    public static int STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE = 1780000;
    static {
        STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE = ConfigurationUtil.getInteger(STICKYSESSION_LB_MQ_RPC_TIMEOUT_KEY, STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE);
        ConfigurationUtil.observeChange(STICKYSESSION_LB_MQ_RPC_TIMEOUT_KEY, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE = Integer.getInteger(STICKYSESSION_LB_MQ_RPC_TIMEOUT_KEY, STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE);
            }
        });
    }

}
