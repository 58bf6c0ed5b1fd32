/*
 * Keeps one Elector per name, created on the first request and left unstarted.
 */
package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One elector a name in this process.
 */
public class ElectFactory {

    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, Elector::new);
    }

    /**
     * Stops every elector, giving up the masterships this instance holds.
     */
    public static void stopAll() {
        // Stopped electors stay in the map; getElector hands them out again, and start can run
        // them once more.
        ELECTORS.values().forEach(Elector::stop);
    }
}
