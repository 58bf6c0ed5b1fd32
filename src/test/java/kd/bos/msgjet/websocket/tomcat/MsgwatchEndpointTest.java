package kd.bos.msgjet.websocket.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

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

        assertEquals("4001 not Authed session", Browser.open(url + "token=dead").closed.get(5, TimeUnit.SECONDS));

        plain.socket.sendClose(1000, "bye").get(5, TimeUnit.SECONDS);
        assertEquals("PlainListener close B", event());
    }
}
