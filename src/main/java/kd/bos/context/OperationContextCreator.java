/*
 * Get-or-create for the current thread's OperationContext. A context that is already bound keeps
 * its own app id, and only a new one gets "bos"; later calls on that thread return the same
 * object.
 */
package kd.bos.context;

public class OperationContextCreator {

    /**
     * The current thread's OperationContext; one for app "bos" is bound when there is none.
     */
    public static OperationContext getOrCreateForBos() {
        OperationContext oc = OperationContext.get();
        if (oc == null) {
            oc = new OperationContext();
            oc.setAppId("bos");
            OperationContext.set(oc);
        }
        return oc;
    }
}
