/*
 * Reads and writes login values as plain Redis strings, each call on its own pooled connection.
 */
package kd.bos.login;

import kd.bos.cache.redis.RedisServers;
import redis.clients.jedis.Jedis;

/**
 * The login cache: values in Redis under "login:", the region, ":" and the key, with expiry.
 */
public class CacheLoginData {

    public static String getAttribute(String region, String key) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Null when the key is absent or has expired.
            return jedis.get(key(region, key));
        }
    }

    /**
     * Keeps the value for timeout seconds.
     */
    public static void setAttribute(String region, String key, String value, int timeout) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // SETEX rejects a timeout of zero or below.
            jedis.setex(key(region, key), timeout, value);
        }
    }

    /**
     * The value now lives timeout seconds more.
     */
    public static void expire(String region, String key, int timeout) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Does nothing for an absent key; a timeout of zero or below deletes the key.
            jedis.expire(key(region, key), timeout);
        }
    }

    public static void remove(String region, String key) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            jedis.del(key(region, key));
        }
    }

    private static String key(String region, String key) {
        // Region "r" and key "k" give "login:r:k".
        return "login:" + region + ":" + key;
    }
}
