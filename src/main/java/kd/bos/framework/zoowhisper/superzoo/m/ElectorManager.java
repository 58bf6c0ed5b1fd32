/*
 * Joins this instance to the "superzoo" election and ties mastership to
 * InstanceManagerTaskService's instance watch. The watch is started on gaining mastership and
 * stopped on losing it.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;

/**
 * Elects the cluster's superzoo master, which runs InstanceManagerTaskService while it is master.
 */
public class ElectorManager {

    private static Elector elector;

    /**
     * Starts electing; again after ElectFactory.stopAll.
     */
    public static synchronized void init() {
        // Made once, so later init calls restart the same elector without adding a second
        // listener.
        if (elector == null) {
            elector = ElectFactory.getElector("superzoo");
            elector.registerListener(new ElectorListener() {
                @Override
                public void notifyMaster() {
                    InstanceManagerTaskService.startInstanceWatchEvent();
                }

                @Override
                public void notifyLostMaster() {
                    InstanceManagerTaskService.stopInstanceWatchEvent();
                }
            });
        }
        elector.start();
    }

    /**
     * The master's instance id, or null while the cluster has none.
     */
    public static String getMasterInstanceId() {
        // Looks the elector up by name in the factory rather than reading the field.
        return ElectFactory.getElector("superzoo").getMaster();
    }
}
