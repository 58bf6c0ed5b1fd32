/*
 * Per-thread timeout context read through a ThreadLocal; get returns null on a thread where none
 * is bound.
 */
package kd.bos.context;

import java.io.Serializable;

/**
 * The timeout context bound to the current thread.
 */
public class RequestTimeoutContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<RequestTimeoutContext> current = new ThreadLocal<>();

    public static RequestTimeoutContext get() {
        return current.get();
    }
}
