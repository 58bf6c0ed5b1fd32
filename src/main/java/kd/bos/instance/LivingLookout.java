/*
 * Keeps this instance's liveness key in Redis. start schedules a daemon thread that rewrites the
 * key every five seconds, each write living fifteen, so about three missed beats mark the instance
 * dead. Other instances read the same key through isInstanceAlive and getRpcIpPort. stop ends the
 * schedule, then clears ServiceStatus and deletes the key.
 */
package kd.bos.instance;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisServers;
import kd.bos.util.SafeLogUtils;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * The instances' heartbeats: each instance keeps the Redis key
 * "cluster:&lt;clusterName&gt;:living:&lt;instanceId&gt;" with its RPC address, rewritten every five
 * seconds with a life of fifteen; an instance whose key is gone is dead.
 */
public class LivingLookout {

    private static final long BEAT_SECONDS = 5;
    private static final long LIFE_MILLIS = 15000;

    /**
     * Null while stopped; start and stop are synchronized on the class, so they see it in step.
     */
    private static ScheduledExecutorService es;

    private static String key(String instanceId) {
        return "cluster:" + Instance.getClusterName() + ":living:" + instanceId;
    }

    /**
     * Starts this instance's heartbeat.
     *
     * @param rpcIpPort the address at which the others call this instance, "ip:port"
     */
    public static synchronized void start(String rpcIpPort) {
        // A second start is ignored, even with another address.
        if (es != null) {
            return;
        }
        es = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LivingLookout");
            // Daemon, so the heartbeat never keeps the JVM from exiting.
            t.setDaemon(true);
            return t;
        });
        // No initial delay, so the key is written at once; the fixed delay counts from the end of
        // each write.
        es.scheduleWithFixedDelay(() -> {
            try (Jedis jedis = RedisServers.getPool().getResource()) {
                jedis.set(key(Instance.getInstanceId()), rpcIpPort, SetParams.setParams().px(LIFE_MILLIS));
                // Set on every successful write, so the status turns on only once the address is
                // in Redis.
                ServiceStatus.setRpcServiceStarted(true);
            } catch (Exception e) {
                // Caught so one failed write does not end the schedule, which a thrown exception
                // would.
                SafeLogUtils.error(LivingLookout.class, "[living]heartbeat error", e);
            }
        }, 0, BEAT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Stops the heartbeat and deletes it, so that the others see this instance dead at once.
     */
    public static synchronized void stop() {
        if (es == null) {
            return;
        }
        es.shutdown();
        try {
            // Waits up to five seconds for a running write, so it does not rewrite the key after
            // the delete below.
            es.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so start can run again.
        es = null;
        ServiceStatus.setRpcServiceStarted(false);
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            jedis.del(key(Instance.getInstanceId()));
        }
    }

    public static boolean isInstanceAlive(String instanceId) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            return jedis.exists(key(instanceId));
        }
    }

    /**
     * The instance's RPC address, "ip:port", or null when it is dead.
     */
    public static String getRpcIpPort(String instanceId) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            return jedis.get(key(instanceId));
        }
    }
}
