/*
 * Checks on a fixed delay that Redis still lists the subscribed channel. Each run opens a client
 * and looks up the channel through PUBSUB CHANNELS, and counts each empty result. Once the count
 * reaches the configured maximum, it resets the count and disconnects the Subscriber, which ends
 * its blocking subscribe. Every checker started through startChecker shares one daemon thread.
 */
package kd.bos.msgjet.channel.redis;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketConfig;

public class RedisChannelChecker {

    private final Subscriber subscriber;

    private final String channel;

    /**
     * Counts empty lookups since the last disconnect; a successful lookup does not reset it, so
     * the failures need not be consecutive.
     */
    private final AtomicInteger failedCounter = new AtomicInteger(0);

    private final ScheduledExecutorService scheduler;

    private static Log log = LogFactory.getLog(RedisChannelChecker.class);

    /**
     * A single daemon thread, so pending checks do not keep the JVM alive.
     */
    private final static ScheduledExecutorService defaultScheduler = Executors.newScheduledThreadPool(1, NamedDaemonThreadFactory.create("websocket-redis-channels-checker"));

    RedisChannelChecker(ScheduledExecutorService scheduler, Subscriber subscriber, String channel) {
        this.scheduler = scheduler;
        this.subscriber = subscriber;
        this.channel = channel;
    }

    public static void startChecker(Subscriber subscriber, String channel) {
        new RedisChannelChecker(defaultScheduler, subscriber, channel).start();
    }

    void start() {
        // The interval is read once at start and used as both the initial delay and the delay, so
        // with the default of 15 the first check runs 15 seconds after subscribing.
        scheduler.scheduleWithFixedDelay(() -> {
            try (SubPub subPub = RedisUtil.getClient()) {
                if (!subPub.isSupportChannelCheck()) {
                    return;
                }

                Set<String> channels = subPub.pubsubChannels(channel);

                if (log.isDebugEnabled()) {
                    log.debug("redis channel checker, get channels: " + channels);
                }

                if (channels == null || channels.isEmpty()) {
                    failedCounter.incrementAndGet();
                }

                // With the default maximum of 3, the third empty lookup logs a warning, resets the
                // counter to 0 and disconnects.
                if (failedCounter.get() >= WebSocketConfig.getRedisChannelCheckMaxFailedTimes()) {
                    log.warn("redis channel check failed, for {} times, disconnect the channel {}", failedCounter.get(), channel);
                    failedCounter.set(0);
                    subscriber.disconnect();
                }
            } catch (Exception e) {
                log.warn("redis channel check exception", e);
            }
        }, WebSocketConfig.getRedisChannelCheckIntervalSeconds(), WebSocketConfig.getRedisChannelCheckIntervalSeconds(), TimeUnit.SECONDS);
    }
}
