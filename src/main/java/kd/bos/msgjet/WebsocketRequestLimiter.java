/*
 * Forwards WebSocket call-rate, message-size and connection-count checks to static methods of a
 * capacity helper class that is looked up by reflection. The three lookups run once when the class
 * loads.
 */
package kd.bos.msgjet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class WebsocketRequestLimiter {
    public static final Method callTimesLimitMethod;
    public static final Method maxMessageSizeLimitMethod;
    public static final Method maxConnectionLimitMethod;

    static {
        // A missing class or method throws here during class initialization, so the class cannot
        // be used at all.
        try {
            Class clazz = Class.forName("kd.bos.capacity.websocket.WebSocketCapacityLimiterHelper");
            maxMessageSizeLimitMethod = clazz.getMethod("maxMessageSizeLimit", long.class);
            maxConnectionLimitMethod = clazz.getMethod("maxConnectionLimit",long.class);
            callTimesLimitMethod = clazz.getMethod("requestThrottlingLimit");
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private WebsocketRequestLimiter() {
    }


    public static void callTimesCheckAndRecord(){
        callStaticMethod(callTimesLimitMethod);
    }

    public static void maxMessageSizeCheck( long actualSize){
                callStaticMethod(maxMessageSizeLimitMethod, actualSize);
    }
    public static void maxConnectionCheck(long actualSize){
        callStaticMethod(maxConnectionLimitMethod, actualSize);
    }

    private static void callStaticMethod(Method method, Object...args) {
        try {
            // Passing null as the target works only because these are static methods.
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            // A KDException from the helper is rethrown unchanged, so callers see the limit error
            // itself; any other cause is wrapped as a system error.
            if (e.getCause() instanceof KDException) {
                throw (KDException) e.getCause();
            }
            throw new KDException(e.getCause(), BosErrorCode.systemError);
        }catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

}
