/*
 * Runs the same checks on the msgwatch endpoint, without Origin headers, plus one case with a
 * handmade Session. failingSession builds reflection proxies for Session, HandshakeRequest and
 * RemoteEndpoint.Basic, so onOpen can be called directly with the token and identify type from a
 * url while every send through that session throws. Opening it before a real browser of the same
 * type shows that sendMessage still delivers to the browser after the failing send.
 */
package kd.bos.msgjet.websocket.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;

import org.junit.jupiter.api.Test;

import kd.bos.msgjet.websocket.WebSocketTestHost;
import kd.bos.msgjet.websocket.WebSocketTestHost.Browser;

class MsgwatchEndpointTest {

    private static final String TOKEN = WebSocketTestHost.login();

    private static String event() throws InterruptedException {
        return WebSocketTestHost.events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void tokensAreCheckedAndListenersAndBrowsersReached() throws Exception {
        String url = "ws://127.0.0.1:" + WebSocketTestHost.start() + "/msgwatch/?";

        Browser print = Browser.open(url + "identifytype=A&listenerType=print&token=" + TOKEN);
        assertEquals("PrintListener connect A " + TOKEN, event());
        // Here the cookie header carries only the named cookie.
        Browser plain = Browser.open(url + "identifytype=B&tenantsessionkey=kdsess", "Cookie", "kdsess=" + TOKEN);
        assertEquals("PlainListener connect B " + TOKEN, event());

        print.socket.sendText("hi", true);
        assertEquals("PrintListener message A hi", event());

        MsgwatchEndpoint.sendMessage("A", "to A");
        MsgwatchEndpoint.sendMessage(null, "to all");
        assertEquals("to A", print.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("to all", print.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("to all", plain.messages.poll(5, TimeUnit.SECONDS));
        assertNull(plain.messages.poll(200, TimeUnit.MILLISECONDS));

        // This endpoint's reason for an unknown token has no trailing space, unlike the /jetty
        // one.
        assertEquals("4001 not Authed session", Browser.open(url + "token=dead").closed.get(5, TimeUnit.SECONDS));

        plain.socket.sendClose(1000, "bye").get(5, TimeUnit.SECONDS);
        assertEquals("PlainListener close B", event());

        // a session whose send fails, first in its set, keeps no other session of it from the message
        new MsgwatchEndpoint().onOpen(failingSession(url + "identifytype=F&token=" + TOKEN), null);
        assertEquals("PlainListener connect F " + TOKEN, event());
        Browser f = Browser.open(url + "identifytype=F&token=" + TOKEN);
        // The same token can be used for a second F connection, which produces a second connect
        // event.
        assertEquals("PlainListener connect F " + TOKEN, event());
        MsgwatchEndpoint.sendMessage("F", "to F");
        assertEquals("to F", f.messages.poll(5, TimeUnit.SECONDS));
    }

    /**
     * An open session with the handshake of the url, hash code 0, whose sends fail.
     */
    private static Session failingSession(String url) {
        // The parameters come from the url's query, each value wrapped in a one-element list, the
        // shape getParameterMap returns. split("=")[1] requires every parameter to have a value.
        Map<String, List<String>> params = new HashMap<>();
        for (String param : URI.create(url).getQuery().split("&")) {
            params.put(param.split("=")[0], List.of(param.split("=")[1]));
        }
        // getParameterMap answers with the parsed parameters; every other method, such as
        // getHeaders, answers with an empty map.
        HandshakeRequest request = proxy(HandshakeRequest.class, (p, m, a) -> m.getName().equals("getParameterMap") ? params : Map.of());
        RemoteEndpoint.Basic remote = proxy(RemoteEndpoint.Basic.class, (p, m, a) -> {
            throw new IOException("broken pipe");
        });
        // The endpoint receives the handshake through the session's user properties, under
        // HandshakeRequest's class name.
        Map<String, Object> properties = new HashMap<>(Map.of(HandshakeRequest.class.getName(), request));
        // isOpen is always true, so the endpoint goes ahead and sends. equals is identity, so the
        // proxy equals only itself. Any other call answers null, which would throw
        // NullPointerException for a method returning a primitive.
        return proxy(Session.class, (p, m, a) -> switch (m.getName()) {
            case "isOpen" -> true;
            case "getUserProperties" -> properties;
            case "getBasicRemote" -> remote;
            case "hashCode" -> 0;
            case "equals" -> p == a[0];
            default -> null;
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // The proxy is defined in the interface's own class loader and implements only that
        // interface.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
