/*
 * Creates trace ids and tracks the current one per thread. An id bound with bind takes precedence
 * over the one on the RequestContext.
 */
package kd.bos.trace.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

public class TraceIdUtil {

    private static final ThreadLocal<String> current = new ThreadLocal<>();

    public static String createTraceIdString() {
        // A random UUID's 32 hex digits with the dashes removed, cut to the first 16.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * The trace id bound to the current thread, else that of the thread's RequestContext, or "".
     */
    public static String getCurrentTraceIdString() {
        String traceId = current.get();
        if (traceId == null && RequestContext.get() != null) {
            traceId = RequestContext.get().getTraceId();
        }
        return traceId == null ? "" : traceId;
    }

    public static void bind(String traceId) {
        // Passing null clears the binding, so getCurrentTraceIdString falls back to the
        // RequestContext.
        current.set(traceId);
    }
}
