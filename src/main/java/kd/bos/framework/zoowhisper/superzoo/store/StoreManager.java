/*
 * Maps the node tree onto Redis keys built by key(), each operation taking a pooled connection
 * that the try block gives back. Setting or deleting a node writes the directory hash and the
 * ephemeral owner. It then queues the full path on the events list of each watcher of the
 * directory, which takeNodeChangeEvent pops. Watches are kept twice, per directory and per
 * instance, and the instance and ephemeral records let the master clean up after a dead instance.
 * Directory paths must end with "/", since full paths are made by appending the node name.
 */
package kd.bos.framework.zoowhisper.superzoo.store;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.redis.RedisServers;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.instance.Instance;
import redis.clients.jedis.Jedis;

/**
 * The cluster's nodes, in Redis, so that every instance of the cluster sees the same ones. Every
 * region is kept in the cluster's one Redis. The keys begin with "cluster:&lt;clusterName&gt;:zoo:":
 * "node:&lt;dir&gt;" is a hash of the directory's nodes, name to value; "dirs" the directories that
 * have held nodes; "ephemeral" a hash of each ephemeral node's full path to the instance that set
 * it; "instances" the instances the master looks after; "watchers:&lt;dir&gt;" the instances watching
 * a directory and "watches:&lt;id&gt;" the directories an instance watches; "events:&lt;id&gt;" the changed
 * nodes queued for an instance. A directory path ends with "/".
 */
public class StoreManager {

    private static final StoreManager INSTANCE = new StoreManager();

    /**
     * The region is not used: every region gets the same store, kept in the cluster's one Redis.
     */
    public static StoreManager getInstance(String region) {
        return INSTANCE;
    }

    /**
     * For example, cluster "c" and name "dirs" give "cluster:c:zoo:dirs".
     */
    private static String key(String clusterName, String name) {
        return "cluster:" + clusterName + ":zoo:" + name;
    }

    /**
     * Reads the cluster name on each call, so keys follow the current "clusterName" property.
     */
    private static String key(String name) {
        return key(Instance.getClusterName(), name);
    }

    /**
     * A pooled connection; each caller closes it in try-with-resources to give it back.
     */
    private static Jedis jedis() {
        return RedisServers.getPool().getResource();
    }

    /**
     * The directory of a node or of a directory, e.g. "/a/" for "/a/b" and for "/a/b/".
     */
    public static String getParent(String path) {
        // Drops one trailing "/" first, so a directory maps to its parent: "/a/b/" becomes "/a/b",
        // whose last "/" at index 2 gives "/a/". A path with no "/" gives "".
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    private static String getName(String path) {
        // The last segment without a trailing "/": "b" for both "/a/b" and "/a/b/".
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public void saveNode(String path, String nodeName, String nodeValue, boolean isEphemeral) {
        // path is the directory with its trailing "/", so "/a/" and "b" give the full path "/a/b".
        String fullPath = path + nodeName;
        try (Jedis jedis = jedis()) {
            jedis.hset(key("node:" + path), nodeName, nodeValue);
            // Records the directory so deleteDirectory can find it by prefix.
            jedis.sadd(key("dirs"), path);
            if (isEphemeral) {
                jedis.hset(key("ephemeral"), fullPath, Instance.getInstanceId());
            } else {
                // A node set again as persistent loses its ephemeral owner entry.
                jedis.hdel(key("ephemeral"), fullPath);
            }
        }
        // Queued after the writes and on its own connection, so a watcher that reads the node on
        // taking the event finds the new value.
        queueNodeChangeEvent(fullPath, true);
    }

    public String getNodeValue(String fullPath) {
        try (Jedis jedis = jedis()) {
            // Null when the directory has no such node.
            return jedis.hget(key("node:" + getParent(fullPath)), getName(fullPath));
        }
    }

    public void deleteNode(String path, String nodeName) {
        deleteNode(path + nodeName);
    }

    public void deleteNode(String fullPath) {
        try (Jedis jedis = jedis()) {
            jedis.hdel(key("node:" + getParent(fullPath)), getName(fullPath));
            jedis.hdel(key("ephemeral"), fullPath);
        }
        // isSet false lets the master skip only itself when it is the one deleting.
        queueNodeChangeEvent(fullPath, false);
    }

    /**
     * Deletes by prefix and queues no change events.
     */
    public void deleteDirectory(String path) {
        try (Jedis jedis = jedis()) {
            for (String dir : jedis.smembers(key("dirs"))) {
                // Every directory recorded in "dirs" under the prefix loses its whole hash, so
                // "/a/" removes "/a/" and "/a/b/".
                if (dir.startsWith(path)) {
                    jedis.del(key("node:" + dir));
                    jedis.srem(key("dirs"), dir);
                }
            }
            // Owner entries under the prefix go too, so no owner stays recorded for the removed
            // paths.
            for (String ephemeral : jedis.hkeys(key("ephemeral"))) {
                if (ephemeral.startsWith(path)) {
                    jedis.hdel(key("ephemeral"), ephemeral);
                }
            }
            // Last, the directory's own entry as a node of its parent: "/a/b/" removes field "b"
            // from the hash of "/a/".
            jedis.hdel(key("node:" + getParent(path)), getName(path));
        }
    }

    public boolean existsNode(String fullPath) {
        try (Jedis jedis = jedis()) {
            return jedis.hexists(key("node:" + getParent(fullPath)), getName(fullPath));
        }
    }

    public Map<String, String> getChildren(String path) {
        return getChildren(Instance.getClusterName(), path);
    }

    /**
     * Takes the cluster name explicitly so one cluster can read another's directory; an unknown
     * directory gives an empty map.
     */
    public Map<String, String> getChildren(String clusterName, String path) {
        try (Jedis jedis = jedis()) {
            return jedis.hgetAll(key(clusterName, "node:" + path));
        }
    }

    public List<String> getChildrenNames(String path) {
        try (Jedis jedis = jedis()) {
            // Copies the hash's field names into a list; their order is not defined.
            return new ArrayList<>(jedis.hkeys(key("node:" + path)));
        }
    }

    public String getAddress() {
        // The first configured Redis address, as text.
        return RedisServers.getAddresses()[0].toString();
    }

    public void saveNodeWatchPath(String instanceId, String path) {
        try (Jedis jedis = jedis()) {
            // Both sides are written so a watch can be found by directory, for routing, and by
            // instance, for cleanup.
            jedis.sadd(key("watchers:" + path), instanceId);
            jedis.sadd(key("watches:" + instanceId), path);
        }
    }

    /**
     * Takes the directories out of the instance's own list of watches.
     */
    public void removeNodeWathPath(String instanceId, String[] paths) {
        try (Jedis jedis = jedis()) {
            // Only the instance's own set changes; the directories' watchers sets keep the id
            // until removeWatchInstance.
            jedis.srem(key("watches:" + instanceId), paths);
        }
    }

    public Set<String> getWatchInstances(String path) {
        try (Jedis jedis = jedis()) {
            return jedis.smembers(key("watchers:" + path));
        }
    }

    /**
     * Takes the instance out of the directories' lists of watchers.
     */
    public void removeWatchInstance(String instanceId, Set<String> paths) {
        try (Jedis jedis = jedis()) {
            for (String path : paths) {
                jedis.srem(key("watchers:" + path), instanceId);
            }
        }
    }

    /**
     * The full paths of the ephemeral nodes that the instance set last.
     */
    public Set<String> getEphemeralPaths(String instanceId) {
        Set<String> paths = new HashSet<>();
        try (Jedis jedis = jedis()) {
            // Scans the whole ephemeral hash, since it is keyed by path, not by owner; a node set
            // again by another instance now lists that one.
            jedis.hgetAll(key("ephemeral")).forEach((path, owner) -> {
                if (owner.equals(instanceId)) {
                    paths.add(path);
                }
            });
        }
        return paths;
    }

    public void removeEphemeralPaths(String instanceId) {
        Set<String> paths = getEphemeralPaths(instanceId);
        // HDEL needs at least one field, so an instance with no paths skips the call. Only owner
        // entries go; the node values stay in their directory hashes.
        if (!paths.isEmpty()) {
            try (Jedis jedis = jedis()) {
                jedis.hdel(key("ephemeral"), paths.toArray(new String[0]));
            }
        }
    }

    public Set<String> getEphemeralInstances() {
        try (Jedis jedis = jedis()) {
            // hvals repeats an owner once per node; the set keeps each instance once.
            return new HashSet<>(jedis.hvals(key("ephemeral")));
        }
    }

    /**
     * Deletes what the store keeps under the instance's id: its watches and its queued changes.
     */
    public void deleteNodeByInstanceId(String instanceId) {
        try (Jedis jedis = jedis()) {
            // The instance's own watches set finds every watchers set that lists it.
            for (String path : jedis.smembers(key("watches:" + instanceId))) {
                jedis.srem(key("watchers:" + path), instanceId);
            }
            // One DEL removes both keys; the instances set and the ephemeral owners are left as
            // they are.
            jedis.del(key("watches:" + instanceId), key("events:" + instanceId));
        }
    }

    /**
     * @return true when the instance was not there yet
     */
    public boolean addInstance(String instanceId) {
        try (Jedis jedis = jedis()) {
            // SADD returns how many members it added: 1 for a new id, 0 for one already there.
            return jedis.sadd(key("instances"), instanceId) == 1;
        }
    }

    public Set<String> getInstances() {
        try (Jedis jedis = jedis()) {
            return jedis.smembers(key("instances"));
        }
    }

    public void removeInstance(String instanceId) {
        try (Jedis jedis = jedis()) {
            jedis.srem(key("instances"), instanceId);
        }
    }

    /**
     * The next changed node queued for the instance, or null when none comes within the timeout.
     */
    public String takeNodeChangeEvent(String instanceId, int timeoutSeconds) {
        try (Jedis jedis = jedis()) {
            // Holds the connection while it blocks, up to the timeout; BLPOP returns the key then
            // the value, so index 1 is the path.
            List<String> event = jedis.blpop(timeoutSeconds, key("events:" + instanceId));
            return event == null || event.size() < 2 ? null : event.get(1);
        }
    }

    /**
     * Queues the change for each instance that watches the node's directory: this is how a change
     * reaches the other instances, where EndPointInvokeUtil has no invoke helper to call them. An
     * instance that sets a node tells its own listeners itself (SuperZooEventifyCenter's saveNode),
     * and the master those of its own deletes, through MessageCenterMasterService.
     */
    private void queueNodeChangeEvent(String fullPath, boolean isSet) {
        String self = Instance.getInstanceId();
        // A set skips the caller, which told its own listeners; a delete skips it only when it is
        // master. With watchers {A, B} and A as master, B deleting "/a/b" queues both A and B,
        // while A deleting it queues only B.
        boolean skipSelf = isSet || self.equals(ElectorManager.getMasterInstanceId());
        try (Jedis jedis = jedis()) {
            for (String instanceId : jedis.smembers(key("watchers:" + getParent(fullPath)))) {
                if (!skipSelf || !instanceId.equals(self)) {
                    jedis.rpush(key("events:" + instanceId), fullPath);
                }
            }
        }
    }
}
