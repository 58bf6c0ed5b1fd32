/*
 * Hands out a publish/subscribe client over Redis and picks single-node or cluster mode from the
 * number of addresses RedisServers reports. A single node gets a fresh pooled connection on every
 * call, which the caller owns. For several nodes, one JedisCluster is built lazily and shared by
 * every client.
 */
package kd.bos.msgjet.channel.redis;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.redis.RedisServers;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.exceptions.JedisException;

public class RedisUtil {

    /**
     * Built lazily by getCluster. It is volatile so that a thread seeing it non-null also sees it
     * fully constructed.
     */
    private static volatile JedisCluster cluster;

    /**
     * A pooled connection to the one address of "redis.servers", or the shared JedisCluster
     * over all of them when there are several. A failure to connect is thrown as a KDException
     * caused by the Jedis exception.
     */
    public static SubPub getClient() {
        HostAndPort[] addresses = RedisServers.getAddresses();
        try {
            // Only exactly one address takes the plain-server path; any other count, zero
            // included, goes to the cluster.
            if (addresses.length == 1) {
                return new JedisSubPub(RedisServers.getPool().getResource());
            }
            return new JedisClusterSubPub(getCluster(addresses));
        } catch (JedisException e) {
            throw new KDException(e, BosErrorCode.bOS);
        }
    }

    /**
     * The addresses are read only on the first build, so later calls get the first cluster even if
     * the configured addresses have changed since.
     */
    private static JedisCluster getCluster(HostAndPort[] addresses) {
        if (cluster == null) {
            synchronized (RedisUtil.class) {
                // The check is repeated under the lock, so two threads that both saw null still
                // build only one cluster.
                if (cluster == null) {
                    Set<HostAndPort> nodes = new HashSet<>();
                    for (HostAndPort address : addresses) {
                        nodes.add(address);
                    }
                    cluster = new JedisCluster(nodes);
                }
            }
        }
        return cluster;
    }
}
