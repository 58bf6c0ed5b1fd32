/*
 * Reads WebSocket and Redis channel-check settings from JVM system properties on every call, so a
 * changed property takes effect at the next read. A missing property, or a value that does not
 * parse as a number, gives the shown default.
 */
package kd.bos.msgjet.websocket;

public class WebSocketConfig {

    public static int getMaxTextMessageSize() {
        // The default 512 * 1024 is 524288.
        return Integer.getInteger("websocket.max.text.message.size", 512 * 1024);
    }

    public static int getMaxBinaryMessageSize() {
        return Integer.getInteger("websocket.max.binary.message.size", 512 * 1024);
    }

    public static int getMaxTextMessageBufferSize() {
        return Integer.getInteger("websocket.max.text.message.buffer.size", 32 * 1024);
    }

    public static int getMaxBinaryMessageBufferSize() {
        return Integer.getInteger("websocket.max.binary.message.buffer.size", 32 * 1024);
    }

    public static long getIdleTimeout() {
        return Long.getLong("websocket.idle.timeout", 6000000L);
    }

    public static long getAsyncWriteTimeout() {
        return Long.getLong("websocket.async.write.timeout", 10000L);
    }

    public static long getMaxConnections() {
        return Long.getLong("websocket.connections.maxsize", 20000L);
    }

    /**
     * MsgSendImpl compares this against the char count or the UTF-8 byte count of each outgoing
     * message.
     */
    public static long getMaxMessageSize() {
        return Long.getLong("websocket.message.maxsize", 2048L);
    }

    public static int getRequestThrottlingLimit() {
        // Sends allowed on this node in each second.
        return Integer.getInteger("websocket.request.throttling.limit", 1000);
    }

    public static String getAllowOrigins() {
        // The default "*" makes OriginUtil allow every origin.
        return System.getProperty("websocket.allow.origin", "*");
    }

    public static boolean isRedisChannelCheckEnable() {
        // Off unless the property equals "true", ignoring case.
        return Boolean.getBoolean("websocket.redis.channel.check.enable");
    }

    public static int getRedisChannelCheckMaxFailedTimes() {
        // Number of empty channel lookups that make the checker disconnect the subscriber.
        return Integer.getInteger("websocket.redis.channel.check.max.failed.times", 3);
    }

    public static int getRedisChannelCheckIntervalSeconds() {
        // Read once when each checker starts; later changes do not alter a running schedule.
        return Integer.getInteger("websocket.redis.channel.check.interval.seconds", 15);
    }
}
