/*
 * Copies each handshake request into the endpoint config's user properties under the
 * HandshakeRequest class name, which is the key the endpoint uses to read it after the upgrade.
 */
package kd.bos.msgjet.websocket.tomcat;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Keeps the handshake request in the session's user properties, where MsgwatchEndpoint reads the
 * token, the cookies and the identify type.
 */
public class GetRequestConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
        sec.getUserProperties().put(HandshakeRequest.class.getName(), request);
    }
}
