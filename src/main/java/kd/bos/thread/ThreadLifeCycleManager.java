/*
 * Resets per-thread state at the edges of a managed task. start drops the ThreadTruck values. end
 * also unbinds the request context, operation context and trace id, so a reused thread's next task
 * inherits none of them.
 */
package kd.bos.thread;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.trace.util.TraceIdUtil;

/**
 * A managed task starts and ends with a clean thread: no values, and no contexts left bound.
 */
public class ThreadLifeCycleManager {

    public static void start() {
        ThreadTruck.clear();
    }

    public static void end() {
        ThreadTruck.clear();
        RequestContext.set(null);
        OperationContext.set(null);
        TraceIdUtil.bind(null);
    }
}
