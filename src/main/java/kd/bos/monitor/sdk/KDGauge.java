/*
 * Keeps a process-wide registry of named counters that move up and down. build returns the single
 * shared instance for a name, and inc and dec change its value atomically.
 */
package kd.bos.monitor.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-process gauge: a value that goes up and down, one per name.
 */
public class KDGauge {

    private static final Map<String, KDGauge> GAUGES = new ConcurrentHashMap<>();

    private final AtomicLong value = new AtomicLong();

    /**
     * The gauge of that name, made on first use; the unit names what it counts.
     */
    public static KDGauge build(String name, String unit) {
        // computeIfAbsent creates only one gauge per name even when threads ask at the same
        // moment, and every later call with that name returns the first gauge.
        return GAUGES.computeIfAbsent(name, n -> new KDGauge());
    }

    public void inc() {
        value.incrementAndGet();
    }

    public void dec() {
        value.decrementAndGet();
    }

    public long getValue() {
        return value.get();
    }
}
