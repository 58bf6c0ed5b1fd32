/*
 * Tags the current thread's name with a trace id, replacing any earlier tag rather than appending:
 * "worker-1/abc" with "def" becomes "worker-1/def".
 */
package kd.bos.thread;

public class SetThreadName {

    /**
     * Names the current thread "base/traceId", where base is its name before any earlier "/".
     */
    public static void setTraceId(String traceId) {
        Thread t = Thread.currentThread();
        String name = t.getName();
        int index = name.indexOf('/');
        // A name that starts with "/" has index 0 and is kept whole, so "/x" becomes "/x/def".
        t.setName((index > 0 ? name.substring(0, index) : name) + "/" + traceId);
    }
}
