/*
 * Keeps change listeners per key and calls them when told of a change. Values are read from system
 * properties, and fireChanged does not set the property itself.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Configuration is the system properties; fireChanged tells the observers of a key that its value
 * changed.
 */
public class ConfigurationUtil {

    private static final Map<String, List<ConfigurationChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        // CopyOnWriteArrayList lets a listener be added while fireChanged is iterating, without
        // affecting that round.
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Hands the present value (the property, else the default) to the consumer at once, then each
     * changed value.
     */
    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> consumer) {
        String value = System.getProperty(key);
        consumer.accept(value == null ? defaultValue : Boolean.parseBoolean(value));
        // Later values go through String.valueOf and parseBoolean, so null becomes "null" and
        // gives false, and only "true" in any letter case gives true.
        observeChange(key, (k, newValue) -> consumer.accept(Boolean.parseBoolean(String.valueOf(newValue))));
    }

    public static int getInteger(String key, int defaultValue) {
        // Integer.getInteger decodes the property, so "0x10" gives 16 and text that is not a
        // number gives the default.
        return Integer.getInteger(key, defaultValue);
    }

    public static void fireChanged(String key, Object newValue) {
        List<ConfigurationChangeListener> listeners = OBSERVERS.get(key);
        if (listeners != null) {
            for (ConfigurationChangeListener listener : listeners) {
                // Listeners run on the caller's thread in registration order; one that throws
                // stops the rest, and its exception reaches the caller.
                listener.onChange(key, newValue);
            }
        }
    }
}
