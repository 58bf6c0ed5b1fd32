/*
 * Stores one login session as a Redis hash and manages how long it lives. Writes go through a Lua
 * script, so creating a session and updating a live one are told apart atomically on the server.
 * expireAfter records the chosen timeout inside the hash so touchSession can later renew by the
 * same amount. An instance is bound to one key, and once initSessionId sets the owner, every later
 * setAttributes on that instance writes it.
 */
package kd.bos.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.redis.RedisServers;
import redis.clients.jedis.Jedis;

/**
 * One login session in Redis: a hash under "session:" and the global session id, which expires
 * when the session times out. Besides the attributes it holds the session's owner ("@owner", from
 * initSessionId) and its timeout ("@timeout", from expireAfter, which touchSession renews).
 */
public class SessionDAO {

    private static final String TIMEOUT_KEY = "bos.svc.session.timeout";

    /**
     * The default is in seconds, which is 30 minutes.
     */
    private static final int DEFAULT_TIMEOUT = 1800;

    private static final String OWNER = "@owner";

    private static final String TIMEOUT = "@timeout";

    /**
     * ARGV: "1" to create the session, "0" to change a live one only; then field, value pairs.
     */
    private static final String SET_SCRIPT = "if ARGV[1] == '0' and redis.call('exists', KEYS[1]) == 0 then return 0 end "
            + "for i = 2, #ARGV, 2 do redis.call('hset', KEYS[1], ARGV[i], ARGV[i + 1]) end return 1";

    private static final String EXPIRE_SCRIPT = "if redis.call('expire', KEYS[1], ARGV[1]) == 1 and redis.call('exists', KEYS[1]) == 1 "
            + "then redis.call('hset', KEYS[1], '" + TIMEOUT + "', ARGV[1]) end";

    /**
     * The Redis key of the hash is "session:" plus the global session id, so id abc becomes
     * session:abc.
     */
    private final String key;

    /**
     * Null until initSessionId is called. While it is set, every setAttributes writes it and may
     * create the session.
     */
    private String owner;

    SessionDAO(String globalSessionId) {
        this.key = "session:" + globalSessionId;
    }

    /**
     * The tenant's session timeout in seconds: the property "bos.svc.session.timeout" (tenant's
     * own first), default 1800.
     */
    public static int getSessionTimeout(String tenantId) {
        String value = SystemPropertyUtils.getProptyByTenant(TIMEOUT_KEY, tenantId);
        try {
            // Surrounding spaces are ignored, and text that is not an integer falls back to 1800:
            // " 30 " gives 30 and "30m" gives 1800. Zero or negative values are returned
            // unchanged.
            return value == null ? DEFAULT_TIMEOUT : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * Starts a new session owned by that tenant (and account): the next setAttributes creates it.
     */
    public void initSessionId(String owner) {
        this.owner = owner;
    }

    /**
     * Sets the attributes and removes those given as null. Without initSessionId only a live session
     * is changed: one that has timed out or was removed stays gone.
     */
    public void setAttributes(Map<String, String> attributes) {
        List<String> args = new ArrayList<>();
        // The first script argument chooses the mode: "1" lets the script create a missing hash,
        // while "0" makes it return 0 and write nothing if the key is gone. With an owner, the
        // arguments run "1", "@owner", owner, k1, v1, and so on.
        args.add(owner == null ? "0" : "1");
        if (owner != null) {
            args.add(OWNER);
            args.add(owner);
        }
        // Null values cannot be sent as hash fields, so they are collected and removed with HDEL
        // instead.
        List<String> nulls = new ArrayList<>();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            if (e.getValue() == null) {
                nulls.add(e.getKey());
            } else {
                args.add(e.getKey());
                args.add(e.getValue());
            }
        }
        // try-with-resources returns the pooled connection even when a command throws.
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            if (!nulls.isEmpty()) {
                // HDEL does nothing on a missing key, so a session that is gone stays gone here as
                // well.
                jedis.hdel(key, nulls.toArray(new String[0]));
            }
            // The script's 0 or 1 result is ignored, so a write to a session that is gone is
            // dropped without an error. A hash created here has no expiry until expireAfter is
            // called.
            jedis.eval(SET_SCRIPT, Collections.singletonList(key), args);
        }
    }

    public String getAttribute(String name) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Returns null when either the session or the attribute is missing.
            return jedis.hget(key, name);
        }
    }

    /**
     * The attributes of those names that the session holds; empty for a session that is gone.
     */
    public Map<String, String> getAttributesAsMap(String[] names) {
        Map<String, String> map = new HashMap<>();
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // HMGET returns one slot per name in order, with null for a missing field, so value i
            // belongs to names[i].
            List<String> values = jedis.hmget(key, names);
            for (int i = 0; i < names.length; i++) {
                if (values.get(i) != null) {
                    map.put(names[i], values.get(i));
                }
            }
        }
        return map;
    }

    /**
     * The session times out that many seconds from now, and touchSession renews it by as many.
     */
    public void expireAfter(int seconds) {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            jedis.eval(EXPIRE_SCRIPT, Collections.singletonList(key), Collections.singletonList(String.valueOf(seconds)));
        }
    }

    /**
     * Renews a live session's timeout.
     */
    public void touchSession() {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Reads the period that expireAfter stored. A session that is gone, or never had
            // expireAfter, has none and is left unchanged.
            String seconds = jedis.hget(key, TIMEOUT);
            if (seconds != null) {
                // Renews by the full stored period counted from now, so @timeout 1800 gives 1800
                // more seconds whatever remained. If the session expires between the read and this
                // call, EXPIRE on the missing key does nothing.
                jedis.expire(key, Integer.parseInt(seconds));
            }
        }
    }

    public void remove() {
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            // Deletes the whole hash, including owner and timeout, and a later setAttributes
            // without initSessionId will not bring it back.
            jedis.del(key);
        }
    }
}
