/*
 * Shared setup for the websocket tests. start() serves the servlet endpoint at /jetty and the
 * deployed msgwatch endpoint in one Jetty on a free loopback port, and login() makes a session
 * token. Browser opens a client connection that queues the text it receives and records how it was
 * closed. The static block names the cluster after a random id and configures PrintListener and
 * PlainListener. Every callback of those listeners appends a line to the static events queue, so
 * tests read listener activity from it in order. Because the queue and the properties are static,
 * all tests in one JVM share them.
 */
package kd.bos.msgjet.websocket;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import kd.bos.msgjet.websocket.jetty.JettyMsgWebSocketServlet;
import kd.bos.session.SessionManager;
import kd.bos.msgjet.websocket.tomcat.MsgwatchEndpointDeployer;

/**
 * Both endpoints in a Jetty on loopback, login sessions, browsers made with the JDK's websocket client, and the
 * listeners that the endpoints load (META-INF/services; only the first two are configured).
 */
public class WebSocketTestHost {

    /**
     * Tests that talk to Redis append "_msgchannel" to this to get their channel name; the random
     * id keeps runs apart.
     */
    public static final String CLUSTER = "msgjet-" + UUID.randomUUID();

    public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    static {
        System.setProperty("clusterName", CLUSTER);
        // Comma-separated class names of the listeners the endpoints use.
        System.setProperty("websocket.listener.config", PrintListener.class.getName() + "," + PlainListener.class.getName());
    }

    /**
     * The token of a new login session.
     */
    public static String login() {
        // The map is copied into a HashMap because Map.of is immutable, and newSession may write
        // into the map it is given (SessionManagerTest sees kdCsrfToken replaced).
        return SessionManager.newSession(new HashMap<>(Map.of("tenantId", "t1", "accountId", "a1", "userId", "u1")));
    }

    public static int start() throws Exception {
        Server server = new Server();
        // No port is set, so the connector binds a free one, and getLocalPort reports it once the
        // server has started.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(JettyMsgWebSocketServlet.class, "/jetty");
        // configure installs the javax.websocket container into the context; the callback then
        // deploys the msgwatch endpoint into that container.
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> MsgwatchEndpointDeployer.deploy(container));
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    public static class Browser implements WebSocket.Listener {
        public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        public final CompletableFuture<String> closed = new CompletableFuture<>();
        public WebSocket socket;

        /**
         * headers: name, value, name, value...
         */
        public static Browser open(String url, String... headers) throws Exception {
            Browser browser = new Browser();
            WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
            // Headers come as name/value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < headers.length; i += 2) {
                builder.header(headers[i], headers[i + 1]);
            }
            // This waits up to 5 s for the handshake. When the server accepts and then closes at
            // once, open still returns, and the close code and reason appear in closed; the
            // rejection tests rely on this.
            browser.socket = builder.buildAsync(URI.create(url), browser).get(5, TimeUnit.SECONDS);
            return browser;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Each call is queued as it comes and the last flag is ignored, so a message delivered
            // in parts would show up as several entries.
            messages.add(data.toString());
            // The JDK client delivers only as many messages as have been requested, so without
            // this call only the first message would ever arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // For example, the result is "4001 not Authed session" for a refused token.
            closed.complete(statusCode + " " + reason);
            return null;
        }
    }

    /**
     * Connections that pass listenerType=print reach this listener. Event lines start with the
     * runtime class name, so a subclass reports under its own name.
     */
    public static class PrintListener implements WebSocketListener {
        @Override
        public String getType() {
            return "print";
        }

        @Override
        public void onConnect(WebSocketObject webSocket) {
            events.add(getClass().getSimpleName() + " connect " + webSocket.getIdentifyType() + " " + webSocket.getSessionId());
        }

        @Override
        public void onMessage(WebSocketObject webSocket, String message) {
            events.add(getClass().getSimpleName() + " message " + webSocket.getIdentifyType() + " " + message);
        }

        @Override
        public void onClose(WebSocketObject webSocket) {
            events.add(getClass().getSimpleName() + " close " + webSocket.getIdentifyType());
        }
    }

    public static class PlainListener extends PrintListener {
        @Override
        public String getType() {
            // A null type makes this the listener for connections that give no listenerType, as
            // the tests' "PlainListener connect" events show.
            return null;
        }
    }

    public static class UnconfiguredListener extends PlainListener {
    }
}
