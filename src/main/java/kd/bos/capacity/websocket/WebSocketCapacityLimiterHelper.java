/*
 * Checks websocket limits against WebSocketConfig. The throttle keeps its per-second call count in
 * static fields, guarded by the class lock.
 */
package kd.bos.capacity.websocket;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.msgjet.Constants;
import kd.bos.msgjet.websocket.WebSocketConfig;

/**
 * The websocket limits of this node, called by name by WebsocketRequestLimiter. Each throws a
 * KDException with the code Constants.LIMIT_CODE past its limit in WebSocketConfig.
 */
public class WebSocketCapacityLimiterHelper {

    private static final ErrorCode LIMIT = new ErrorCode(Constants.LIMIT_CODE, "websocket %s limit %s exceeded: %s");

    /**
     * The epoch second of the current count; calls resets whenever a call lands in a new second.
     */
    private static long second;

    private static long calls;

    public static void maxMessageSizeLimit(long actualSize) {
        check("message size", WebSocketConfig.getMaxMessageSize(), actualSize);
    }

    public static void maxConnectionLimit(long actualSize) {
        check("connection", WebSocketConfig.getMaxConnections(), actualSize);
    }

    /**
     * Counts the calls of the current second.
     */
    public static synchronized void requestThrottlingLimit() {
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            second = now;
            calls = 0;
        }
        // A count equal to the limit still passes: with a limit of 100 the 101st call of a second
        // throws, and calls keeps counting past the limit within that second.
        check("request throttling", WebSocketConfig.getRequestThrottlingLimit(), ++calls);
    }

    private static void check(String name, long limit, long actual) {
        if (actual > limit) {
            // The message then reads, for example, "websocket connection limit 100 exceeded: 101".
            throw new KDException(LIMIT, name, limit, actual);
        }
    }
}
