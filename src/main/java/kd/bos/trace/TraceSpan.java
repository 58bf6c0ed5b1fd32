/*
 * Times a unit of work from construction to close. It then logs the type, name, elapsed
 * milliseconds and tags. Used in try-with-resources, the duration covers the block, and
 * Tracer.create is the way to get one because the constructor is package-private.
 */
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One timed piece of work; closing it logs its duration and tags at debug level.
 */
public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        // Tags keep insertion order; a repeated key replaces the value but keeps its first
        // position.
        tags.put(key, value);
    }

    @Override
    public void close() {
        // Nothing is built or logged unless debug is on; each call to close logs again, measured
        // from the same start.
        if (log.isDebugEnabled()) {
            log.debug(type + " " + name + " " + (System.currentTimeMillis() - start) + "ms " + tags);
        }
    }
}
