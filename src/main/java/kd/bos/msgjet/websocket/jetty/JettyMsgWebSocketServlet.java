/*
 * Configures Jetty's websocket servlet for the message push. It copies the size limits and
 * timeouts from WebSocketConfig onto the factory policy, loads the selected listeners, and
 * installs a creator that builds a JettyMsgWebSocket for each upgrade with those listeners
 * attached. Because this happens once in configure, limits and listener choice stay fixed for the
 * servlet's life.
 */
package kd.bos.msgjet.websocket.jetty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.Constants;
import kd.bos.msgjet.websocket.WebSocketConfig;
import kd.bos.msgjet.websocket.WebSocketListener;

import org.eclipse.jetty.websocket.api.WebSocketPolicy;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Serves JettyMsgWebSocket: applies WebSocketConfig's sizes and timeouts, and gives each socket
 * the listeners found by ServiceLoader whose class is named in Constants.DEFAULT_LISTENER or
 * the property "websocket.listener.config".
 */
public class JettyMsgWebSocketServlet extends WebSocketServlet {

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(JettyMsgWebSocketServlet.class);

    @Override
    public void configure(WebSocketServletFactory factory) {
        WebSocketPolicy policy = factory.getPolicy();
        policy.setMaxTextMessageSize(WebSocketConfig.getMaxTextMessageSize());
        policy.setMaxBinaryMessageSize(WebSocketConfig.getMaxBinaryMessageSize());
        policy.setMaxTextMessageBufferSize(WebSocketConfig.getMaxTextMessageBufferSize());
        policy.setMaxBinaryMessageBufferSize(WebSocketConfig.getMaxBinaryMessageBufferSize());
        policy.setIdleTimeout(WebSocketConfig.getIdleTimeout());
        policy.setAsyncWriteTimeout(WebSocketConfig.getAsyncWriteTimeout());

        // Listeners are loaded once rather than per connection, so every socket shares the same
        // listener instances and each listener must handle many connections at the same time.
        List<WebSocketListener> listeners = loadListeners();
        factory.setCreator((request, response) -> {
            JettyMsgWebSocket socket = new JettyMsgWebSocket();
            listeners.forEach(socket::registerListener);
            return socket;
        });
    }

    private static List<WebSocketListener> loadListeners() {
        // The default list and the property are joined without a separator and matched by
        // substring. A class is taken whenever its full name appears anywhere in that string,
        // which includes appearing inside a longer listed name.
        String config = Constants.DEFAULT_LISTENER + System.getProperty(Constants.LISTENER_CONFIG, "");
        List<WebSocketListener> listeners = new ArrayList<>();
        // ServiceLoader creates providers lazily in next(), so a provider that fails to load or
        // construct throws inside the try.
        Iterator<WebSocketListener> itr = ServiceLoader.load(WebSocketListener.class).iterator();
        while (itr.hasNext()) {
            try {
                WebSocketListener listener = itr.next();
                if (config.contains(listener.getClass().getName())) {
                    listeners.add(listener);
                }
            } catch (Exception | Error e) {
                log.warn("Load WebSocketListener failed,errorMessage:" + e.getMessage(), e);
            }
        }
        return listeners;
    }
}
