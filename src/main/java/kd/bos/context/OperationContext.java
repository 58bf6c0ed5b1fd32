/*
 * Binds one OperationContext per thread in a ThreadLocal. Child threads don't inherit it, and get
 * returns null until set runs on the same thread.
 */
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

    private String appId;

    public static OperationContext get() {
        return current.get();
    }

    public static void set(OperationContext oc) {
        current.set(oc);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
