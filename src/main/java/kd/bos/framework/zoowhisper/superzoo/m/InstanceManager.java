/*
 * Keeps the set of instances the master looks after in the store's "instances" set, and every call
 * goes to the one StoreManager whatever region string is passed. reloadInstances rebuilds that set
 * from the owners recorded for ephemeral nodes, logging each one it puts back.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.Set;

import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.util.SafeLogUtils;

/**
 * The instances that the master looks after, kept in the store: each instance adds itself when it
 * sets a node or a watch, so the master finds it whenever it joined.
 */
public class InstanceManager {

    /**
     * @param reload true when the master puts back an instance found in the store, which is logged
     */
    public static void add(String instanceId, boolean reload) {
        // addInstance is true only for an id not yet in the set, so an id already there is never
        // logged; with reload false nothing is logged either.
        if (StoreManager.getInstance("").addInstance(instanceId) && reload) {
            SafeLogUtils.info(InstanceManager.class, "[superzoo]instance reloaded: " + instanceId);
        }
    }

    public static Set<String> getAllInstances() {
        return StoreManager.getInstance("").getInstances();
    }

    public static void remove(String instanceId) {
        StoreManager.getInstance("").removeInstance(instanceId);
    }

    /**
     * Puts back each instance that still owns ephemeral nodes, so that they are deleted once it is
     * dead.
     */
    public static void reloadInstances() {
        StoreManager.getInstance("").getEphemeralInstances().forEach(instanceId -> add(instanceId, true));
    }
}
