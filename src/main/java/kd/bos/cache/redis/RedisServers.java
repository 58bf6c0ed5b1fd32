/*
 * Parses the Redis address list and lazily builds one shared JedisPool for its first entry; every
 * caller of getPool gets that same pool.
 */
package kd.bos.cache.redis;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * The cluster's Redis: the property "redis.servers", host:port[,host:port...], default
 * 127.0.0.1:6379. Sessions, the login cache, the node store, the elector and the heartbeats use
 * the pool of the first address; the message channel uses a JedisCluster over all of them when
 * there are several.
 */
public class RedisServers {

    private static volatile JedisPool pool;

    public static HostAndPort[] getAddresses() {
        // Spaces around commas are dropped: " a:1 , b:2 " gives "a:1" and "b:2".
        String[] servers = System.getProperty("redis.servers", "127.0.0.1:6379").trim().split("\\s*,\\s*");
        HostAndPort[] addresses = new HostAndPort[servers.length];
        for (int i = 0; i < servers.length; i++) {
            addresses[i] = HostAndPort.from(servers[i]);
        }
        return addresses;
    }

    public static JedisPool getPool() {
        // Double-checked locking on a volatile field builds the pool once, on the first call, so
        // later changes to "redis.servers" don't reach it.
        if (pool == null) {
            synchronized (RedisServers.class) {
                if (pool == null) {
                    JedisPoolConfig config = new JedisPoolConfig();
                    // At most 64 connections are lent out at once.
                    config.setMaxTotal(64);
                    HostAndPort first = getAddresses()[0];
                    pool = new JedisPool(config, first.getHost(), first.getPort());
                }
            }
        }
        return pool;
    }
}
