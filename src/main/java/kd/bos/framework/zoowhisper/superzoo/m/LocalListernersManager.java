/*
 * Holds this process's node listeners in memory by watched directory path; adding any watch also
 * starts, once, the loop that takes queued changes for them.
 */
package kd.bos.framework.zoowhisper.superzoo.m;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.framework.zoowhisper.NodeChangeListener;
import kd.bos.framework.zoowhisper.superzoo.rpc.MessageCenterWorkService;

/**
 * This instance's listeners, by the directory they watch.
 */
public class LocalListernersManager {

    private static final Map<String, List<NodeChangeListener>> LISTENERS = new ConcurrentHashMap<>();

    public static void addWatch(String path, NodeChangeListener listener) {
        // computeIfAbsent makes one list per path even under concurrent adds, and the
        // copy-on-write list lets the event loop iterate while listeners are added.
        LISTENERS.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(listener);
        MessageCenterWorkService.start();
    }

    public static List<NodeChangeListener> getListeners(String path) {
        // An unwatched path gets an empty list that cannot be changed, never null.
        return LISTENERS.getOrDefault(path, Collections.emptyList());
    }
}
