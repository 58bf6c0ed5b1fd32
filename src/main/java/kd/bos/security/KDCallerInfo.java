/*
 * Holds the result of a caller lookup: the class found on the stack and how many frames above the
 * asking method it sits, which KDReflection.getCallerMethodName accepts.
 */
package kd.bos.security;

public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    public KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    /**
     * The caller's frame, counted from the frame that asked (0).
     */
    public int getCallStackDepth() {
        return callStackDepth;
    }
}
