/*
 * Holds shared WebSocket keys, the default listener class list, the rate-limit code, close
 * statuses and origin-parsing tokens.
 */
package kd.bos.msgjet;

import org.eclipse.jetty.websocket.api.CloseStatus;

public class Constants {
    public static final String IDENTIFY_TYPE = "identifytype:";
    public static final String IDENTIFY_PRAMA_KEY="identifytype";

    public static final String TOKEN = "token";

    public static final String LISTENER_TYPE = "listenerType";
    public static final String LISTENER_CONFIG = "websocket.listener.config";

    /**
     * Comma-separated class names ending with a trailing comma.
     */
    public static final String DEFAULT_LISTENER="kd.bos.web.WebSocketIdRecorder" +
            ",kd.bos.web.qing.QingWebSockerListener" +
            ",kd.bos.print.service.helper.ClientMsgListener,";

    public static final String LIMIT_CODE= "WEBSOCKET";

    /**
     * This status and ORIGIN_NOT_ALLOW share close code 4002, so only their reason texts tell them
     * apart.
     */
    public static final CloseStatus REACH_MAX_CONNECTIONS = new CloseStatus(4002,"Connection limit exceeded. Unable to accept new connection.");
    public static final CloseStatus ORIGIN_NOT_ALLOW = new CloseStatus(4002,"Origin not set or not allowed");
    public static final char ORIGIN_SPILT = ',';
    public static final String ALLOW_ALL = "*";

}
