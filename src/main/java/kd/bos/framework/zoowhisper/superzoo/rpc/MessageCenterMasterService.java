/*
 * Runs on the master: routes a node change to the watching instances and records new watches.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.util.Set;

import kd.bos.framework.zoowhisper.superzoo.m.LocalWatchListManager;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;

/**
 * The master's side of the node events, called through EndPointInvokeUtil.
 */
public class MessageCenterMasterService {

    /**
     * Hands the changed node to the instances that watch its directory; a set node not to the
     * instance that set it, which has told its own listeners.
     */
    public static void notifyNodeChange(String instanceId, String path) {
        Set<String> watchers = LocalWatchListManager.getWatchSet(path);
        // A node that still exists was set, so its setter is dropped: with A setting "/a/b" and
        // watchers {A, B}, only B is told. After a delete the node is gone and A is told too.
        if (StoreManager.getInstance("").existsNode(path)) {
            watchers.remove(instanceId);
        }
        EndPointInvokeUtil.notifySlaveNodeChangeEvent(watchers, path);
    }

    /**
     * Puts the instance's watch of the directory in the master's watch list.
     */
    public static void notifyUpdateWatchList(String instanceId, String path) {
        // Writes both the directory's watchers set and the instance's watches set.
        StoreManager.getInstance("").saveNodeWatchPath(instanceId, path);
    }
}
