/*
 * The hooks through which platform code learns about browser websocket connections: when one
 * opens, each incoming text message, and when it closes.
 */
package kd.bos.msgjet.websocket;

/**
 * Told of the connections whose query parameter "listenerType" equals its type, or of those
 * without one when its type is null. Found by ServiceLoader and chosen by class name from
 * Constants.DEFAULT_LISTENER and the property "websocket.listener.config".
 */
public interface WebSocketListener {

    String getType();

    void onConnect(WebSocketObject webSocket);

    void onMessage(WebSocketObject webSocket, String message);

    void onClose(WebSocketObject webSocket);
}
