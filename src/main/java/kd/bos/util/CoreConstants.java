/*
 * Shared root paths of the instance and xnode monitoring directories.
 */
package kd.bos.util;

public class CoreConstants {

    /**
     * The directory of the cluster's instance nodes, each named by the instance, its details after
     * a "(".
     */
    public static final String MONITORROOTPATH = "/monitor/instances";

    /**
     * The directory of the cluster's xnode instance nodes, named in the same way.
     */
    public static final String XNODE_MONITORROOTPATH = "/monitor/xnodes";
}
