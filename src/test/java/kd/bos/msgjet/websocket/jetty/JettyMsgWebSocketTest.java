/*
 * Exercises the /jetty endpoint. A connection authenticates either with a token or with a tenant
 * session key naming a cookie. It must carry an allowed Origin, and the endpoint caps both the
 * number of connections and the message size. Listener events are read in order from the shared
 * events queue. sendMessage must reach one identify type, or every browser when the type is null.
 * A refused connection is seen as close code 4001 or 4002 with its reason text.
 */
package kd.bos.msgjet.websocket.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.msgjet.websocket.WebSocketTestHost;
import kd.bos.msgjet.websocket.WebSocketTestHost.Browser;

class JettyMsgWebSocketTest {

    private static final String TOKEN = WebSocketTestHost.login();

    private static final String GOOD = "http://good.example";

    private static String event() throws InterruptedException {
        return WebSocketTestHost.events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void connectionsAreCheckedAndListenersAndBrowsersReached() throws Exception {
        // With a maximum of 100, the 101-character message at the end exceeds it by one.
        System.setProperty("websocket.max.text.message.size", "100");
        // Only this origin is allowed, so every browser below sends it.
        System.setProperty("websocket.allow.origin", GOOD);
        String url = "ws://127.0.0.1:" + WebSocketTestHost.start() + "/jetty?";

        Browser print = Browser.open(url + "identifytype=A&listenerType=print&token=" + TOKEN, "Origin", GOOD);
        assertEquals("PrintListener connect A " + TOKEN, event());
        // tenantsessionkey names the cookie that holds the token. Another cookie comes first in
        // the header, so the lookup must pick the value by name.
        Browser plain = Browser.open(url + "identifytype=B&tenantsessionkey=kdsess", "Cookie", "x=1; kdsess=" + TOKEN, "Origin", GOOD);
        assertEquals("PlainListener connect B " + TOKEN, event());

        print.socket.sendText("hi", true);
        assertEquals("PrintListener message A hi", event());

        JettyMsgWebSocket.sendMessage("A", "to A");
        // A null identify type sends to every open connection.
        JettyMsgWebSocket.sendMessage(null, "to all");
        assertEquals("to A", print.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("to all", print.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("to all", plain.messages.poll(5, TimeUnit.SECONDS));
        // The B browser gets "to all" only.
        assertNull(plain.messages.poll(200, TimeUnit.MILLISECONDS));

        // An unknown token is refused with 4001, and so is a session key whose cookie is absent.
        assertEquals("4001 not Authed session ", Browser.open(url + "token=dead", "Origin", GOOD).closed.get(5, TimeUnit.SECONDS));
        assertEquals("4001 not Authed cannot got tenant session of ", Browser.open(url + "tenantsessionkey=kdsess", "Origin", GOOD).closed.get(5, TimeUnit.SECONDS));

        // A wrong Origin is refused with 4002 even when the token is valid.
        assertEquals("4002 Origin not set or not allowed",
            Browser.open(url + "token=" + TOKEN, "Origin", "http://evil.example").closed.get(5, TimeUnit.SECONDS));
        // print and plain are still open, so with a maximum of 2 the next connection is refused.
        System.setProperty("websocket.connections.maxsize", "2");
        assertEquals("4002 Connection limit exceeded. Unable to accept new connection.",
            Browser.open(url + "token=" + TOKEN, "Origin", GOOD).closed.get(5, TimeUnit.SECONDS));

        // A normal close from the browser reaches PrintListener's onClose.
        print.socket.sendClose(1000, "bye").get(5, TimeUnit.SECONDS);
        assertEquals("PrintListener close A", event());

        plain.socket.sendText("x".repeat(101), true);
        // Only the code is compared. 1009 is the standard WebSocket close code for a message that
        // is too big.
        assertEquals("1009", plain.closed.get(5, TimeUnit.SECONDS).substring(0, 4));
    }
}
