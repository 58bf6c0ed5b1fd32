package kd.bos.trace.util;

import java.util.UUID;

public class TraceIdUtil {

    private static final ThreadLocal<String> current = new ThreadLocal<>();

    public static String createTraceIdString() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /**
     * The trace id bound to the current thread, or "" when none is.
     */
    public static String getCurrentTraceIdString() {
        String traceId = current.get();
        return traceId == null ? "" : traceId;
    }

    public static void bind(String traceId) {
        current.set(traceId);
    }
}
