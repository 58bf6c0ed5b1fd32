/*
 * Keeps a map of named values per thread. put and remove act on the calling thread's map, and
 * clear, reachable only from this package, drops the map.
 */
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values carried by the current thread.
 */
public class ThreadTruck {

    /**
     * Each thread lazily gets its own HashMap, so no locking is needed.
     */
    private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

    public static void put(String key, Object value) {
        values.get().put(key, value);
    }

    public static void remove(String key) {
        values.get().remove(key);
    }

    static void clear() {
        // remove discards the whole map, and the next access creates an empty one.
        values.remove();
    }
}
