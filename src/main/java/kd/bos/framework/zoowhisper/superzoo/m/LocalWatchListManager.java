/*
 * Reads and trims the store's per-directory watchers sets on behalf of the master.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.Set;

import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;

/**
 * The master's watch list: the instances that watch each directory. It is kept in the store, where
 * each instance puts its watches, so every master reads the whole list.
 */
public class LocalWatchListManager {

    /**
     * The instances that watch the node's directory.
     */
    public static Set<String> getWatchSet(String nodePath) {
        // A node path maps to its directory: "/a/b" is looked up under "/a/".
        return StoreManager.getInstance("").getWatchInstances(StoreManager.getParent(nodePath));
    }

    /**
     * Only the watchers sets change; the instance's own watches set keeps the paths.
     */
    public static void removeInstanceWatch(String instanceId, Set<String> paths) {
        StoreManager.getInstance("").removeWatchInstance(instanceId, paths);
    }
}
