/*
 * Holds one flag, volatile so the heartbeat thread's writes reach readers; only kd.bos.instance
 * code can set it.
 */
package kd.bos.instance;

/**
 * Whether this instance takes calls from the others: from when it announces its RPC address in
 * its heartbeat (LivingLookout.start) until it stops.
 */
public class ServiceStatus {

    private static volatile boolean rpcServiceStarted = false;

    public static boolean isRpcServiceStarted() {
        return rpcServiceStarted;
    }

    static void setRpcServiceStarted(boolean started) {
        rpcServiceStarted = started;
    }
}
