/*
 * Runs one leader election per name on a single daemon thread. Each tick, two seconds after the
 * last one ends, creates or renews the lease key, and listeners hear only changes in this
 * instance's state. start, stop and elect share the elector's lock.
 */
package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.redis.RedisServers;
import kd.bos.instance.Instance;
import kd.bos.instance.ServiceStatus;
import kd.bos.util.SafeLogUtils;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Elects one master a name in the cluster: the master holds a lease in Redis, the key
 * "cluster:&lt;clusterName&gt;:elect:&lt;name&gt;" with its instance id, and renews it every two seconds;
 * a lease that is not renewed for ten seconds goes to the next instance that asks. Only an instance
 * whose service is started (ServiceStatus) takes or renews a lease, so a master always serves.
 */
public class Elector {

    /**
     * The lease spans five ticks, so a master may miss about four renewals before another instance
     * can take the key.
     */
    private static final long LEASE_MILLIS = 10000;
    private static final long TICK_MILLIS = 2000;
    /**
     * Both scripts compare the key's value with the caller's id inside Redis, so an instance never
     * renews or deletes another master's lease; success returns 1.
     */
    private static final String RENEW = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('pexpire', KEYS[1], ARGV[2]) end return 0";
    private static final String RELEASE = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0";

    private final String name;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * null while stopped; a tick that waited on the lock while stop ran finds null and does
     * nothing.
     */
    private ScheduledExecutorService es;
    private boolean master;

    Elector(String name) {
        this.name = name;
    }

    private String key() {
        return "cluster:" + Instance.getClusterName() + ":elect:" + name;
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public synchronized void start() {
        if (es != null) {
            return;
        }
        es = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Elector-" + name);
            t.setDaemon(true);
            return t;
        });
        es.scheduleWithFixedDelay(this::elect, 0, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops asking, and gives up the lease when this instance holds it.
     */
    public synchronized void stop() {
        if (es == null) {
            return;
        }
        es.shutdown();
        es = null;
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Deletes the key only if it still holds this instance's id; listeners then hear of
            // the loss even when this call fails.
            jedis.eval(RELEASE, 1, key(), Instance.getInstanceId());
        } catch (Exception e) {
            SafeLogUtils.error(Elector.class, "[elect]release " + name + " error", e);
        }
        changeMaster(false);
    }

    /**
     * The instance id of the name's master, or null while it has none.
     */
    public String getMaster() {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            return jedis.get(key());
        }
    }

    private synchronized void elect() {
        if (es == null) {
            return;
        }
        boolean isMaster;
        String id = Instance.getInstanceId();
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // SET NX PX returns "OK" only when the key was free; otherwise only the holder's
            // renewal returns 1. So A takes the free key and is notified once, its later ticks
            // renew silently, and B's script returns 0. When ServiceStatus.isRpcServiceStarted is
            // false, Redis isn't asked and the result is false, but the key stays until its lease
            // ends.
            isMaster = ServiceStatus.isRpcServiceStarted() && ("OK".equals(jedis.set(key(), id, SetParams.setParams().nx().px(LEASE_MILLIS)))
                    || Long.valueOf(1).equals(jedis.eval(RENEW, 1, key(), id, String.valueOf(LEASE_MILLIS))));
        } catch (Exception e) {
            SafeLogUtils.error(Elector.class, "[elect]elect " + name + " error", e);
            // On a Redis error the last state is kept and no listener is told.
            return;
        }
        changeMaster(isMaster);
    }

    private void changeMaster(boolean isMaster) {
        if (isMaster == master) {
            return;
        }
        master = isMaster;
        // Listeners run under the elector's lock; one that throws is logged, and the rest are
        // still called.
        for (ElectorListener listener : listeners) {
            try {
                if (isMaster) {
                    listener.notifyMaster();
                } else {
                    listener.notifyLostMaster();
                }
            } catch (Exception e) {
                SafeLogUtils.error(Elector.class, "[elect]listener of " + name + " error", e);
            }
        }
    }
}
