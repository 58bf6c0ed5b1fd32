/*
 * Registers the message-watch endpoint programmatically on a JSR-356 container and reuses the path
 * declared in its annotation, so the URL is defined in one place.
 */
package kd.bos.msgjet.websocket.tomcat;

import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Adds MsgwatchEndpoint to a JSR-356 ServerContainer at the path of its @ServerEndpoint, with
 * GetRequestConfigurator. Jetty 9.4 drives an endpoint whose class carries @ServerEndpoint
 * through annotated methods only, and MsgwatchEndpoint has none; it goes in as a subclass without
 * the annotation, so that the container calls its Endpoint methods.
 */
public class MsgwatchEndpointDeployer {

    /**
     * Adds nothing of its own: it inherits all behaviour, and only its class differs from
     * MsgwatchEndpoint.
     */
    public static class Deployed extends MsgwatchEndpoint {
    }

    public static void deploy(ServerContainer container) throws DeploymentException {
        // The path comes from MsgwatchEndpoint's annotation, so changing that value moves this
        // deployment along with it.
        String path = MsgwatchEndpoint.class.getAnnotation(ServerEndpoint.class).value();
        container.addEndpoint(ServerEndpointConfig.Builder.create(Deployed.class, path)
            .configurator(new GetRequestConfigurator()).build());
    }
}
