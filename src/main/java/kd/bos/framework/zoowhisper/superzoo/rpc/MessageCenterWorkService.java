/*
 * Delivers node changes to this instance's listeners. start runs one background loop that takes
 * changed paths queued for this instance in the store. It hands each path to
 * reciveNodeChangeEvent, which finds the listeners of the node's directory and reads the node's
 * value. Listeners reach this class through LocalListernersManager, whose addWatch calls start.
 */
package kd.bos.framework.zoowhisper.superzoo.rpc;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.superzoo.m.LocalListernersManager;
import kd.bos.framework.zoowhisper.superzoo.store.StoreManager;
import kd.bos.instance.Instance;
import kd.bos.threads.ThreadPools;
import kd.bos.util.SafeLogUtils;

/**
 * An instance's side of the node events: it hands a changed node to its local listeners.
 */
public class MessageCenterWorkService {

    /**
     * Set by the first start, so only one loop ever runs in the process.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);

    /**
     * Calls the listeners watching the node's directory with the node's value now.
     */
    public static void reciveNodeChangeEvent(String path) {
        List<NodeChangeListener> listeners = LocalListernersManager.getListeners(StoreManager.getParent(path));
        if (listeners.isEmpty()) {
            return;
        }
        // Read after the change is taken, so listeners get the value as it is now, null for a
        // deleted node, and not the value at the moment of change.
        String value = StoreManager.getInstance("").getNodeValue(path);
        for (NodeChangeListener listener : listeners) {
            try {
                // A failing listener is logged and skipped, so the rest still get the change.
                listener.onChange(path, value);
            } catch (Exception e) {
                SafeLogUtils.error(MessageCenterWorkService.class, "[superzoo]listener error on " + path, e);
            }
        }
    }

    /**
     * Starts, once, taking the changes that the store queues for this instance.
     */
    public static void start() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ThreadPools.executeOnce("superzoo-node-events", () -> {
            while (true) {
                try {
                    // Waits up to one second; a timeout gives null and the loop simply asks again.
                    String path = StoreManager.getInstance("").takeNodeChangeEvent(Instance.getInstanceId(), 1);
                    if (path != null) {
                        reciveNodeChangeEvent(path);
                    }
                } catch (Exception e) {
                    SafeLogUtils.error(MessageCenterWorkService.class, "[superzoo]take node change error", e);
                    // Pauses one second after an error, so a store that keeps failing is not
                    // polled in a tight loop.
                    LockSupport.parkNanos(1000L * 1000 * 1000);
                }
            }
        });
    }
}
