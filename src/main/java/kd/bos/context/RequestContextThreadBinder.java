/*
 * Copies a RequestContext's trace id to the thread's trace binding; a null context passes null to
 * TraceIdUtil.bind.
 */
package kd.bos.context;

import kd.bos.trace.util.TraceIdUtil;

public class RequestContextThreadBinder {

    /**
     * Makes the context's trace id the current thread's trace id.
     */
    public static void bind(RequestContext rc) {
        TraceIdUtil.bind(rc == null ? null : rc.getTraceId());
    }
}
