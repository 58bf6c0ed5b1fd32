package kd.bos.framework.zoowhisper.superzoo.rpc;

import kd.bos.framework.zoowhisper.superzoo.m.LocalWatchListManager;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;

/**
 * The master's side of the node events, called through EndPointInvokeUtil.
 */
public class MessageCenterMasterService {

    /**
     * Hands the changed node to the instances that watch its directory.
     */
    public static void notifyNodeChange(String instanceId, String path) {
        EndPointInvokeUtil.notifySlaveNodeChangeEvent(LocalWatchListManager.getWatchSet(path), path);
    }

    /**
     * Puts the instance's watch of the directory in the master's watch list.
     */
    public static void notifyUpdateWatchList(String instanceId, String path) {
        StoreManager.getInstance("").saveNodeWatchPath(instanceId, path);
    }
}
