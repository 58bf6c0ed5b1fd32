/*
 * Tells heartbeat traffic apart from real messages on the channel.
 */
package kd.bos.msgjet.channel;

/**
 * The text of a heartbeat on the channel, which keeps a connection busy and is never handed on.
 */
public class SubPubHeartbeat {

    public static final String HEARTBEAT = "msgjet:heartbeat";

    public static boolean isHeartbeat(String message) {
        // equals is called on the constant, so a null message gives false instead of throwing.
        return HEARTBEAT.equals(message);
    }
}
