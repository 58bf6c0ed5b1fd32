/*
 * The view of one connection that listeners receive: its login token and the identify type it
 * registered with.
 */
package kd.bos.msgjet.websocket;

/**
 * A browser's websocket connection as its listeners see it.
 */
public interface WebSocketObject {

    /**
     * The token of the login session that opened the connection.
     */
    String getSessionId();

    String getIdentifyType();
}
