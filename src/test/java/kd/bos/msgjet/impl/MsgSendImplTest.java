/*
 * Runs sending end to end. WebSocketTestHost serves both endpoints, MsgReceiveImpl subscribes to
 * the cluster channel, and browsers of identify types A and B connect to it. send must reach every
 * A browser at both endpoints and no B browser. It must then refuse a message over the size limit,
 * and a burst over the throttling limit, with the limit error code. Both limits are set as system
 * properties partway through the test.
 */
package kd.bos.msgjet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.msgjet.Constants;
import kd.bos.msgjet.websocket.WebSocketTestHost;
import kd.bos.msgjet.websocket.WebSocketTestHost.Browser;
import redis.clients.jedis.Jedis;

class MsgSendImplTest {

    /**
     * One login token, made when the class loads, authenticates all three browsers.
     */
    private static final String TOKEN = WebSocketTestHost.login();

    @Test
    void sendReachesTheBrowsersOfItsIdentifyTypeWithinTheLimits() throws Exception {
        String url = "ws://127.0.0.1:" + WebSocketTestHost.start();
        MsgReceiveImpl.start();
        String channel = WebSocketTestHost.CLUSTER + "_msgchannel";
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // This waits up to 10 s until MsgReceiveImpl's subscription shows in Redis, so the
            // first send is not published to an empty channel.
            for (int i = 0; i < 100 && jedis.pubsubNumSub(channel).get(channel).equals("0"); i++) {
                Thread.sleep(100);
            }
        }
        Browser jettyA = Browser.open(url + "/jetty?identifytype=A&token=" + TOKEN);
        Browser msgwatchA = Browser.open(url + "/msgwatch/?identifytype=A&token=" + TOKEN);
        Browser jettyB = Browser.open(url + "/jetty?identifytype=B&token=" + TOKEN);

        MsgSendImpl.getInstance().send("A", "hello");
        assertEquals("hello", jettyA.messages.poll(5, TimeUnit.SECONDS));
        assertEquals("hello", msgwatchA.messages.poll(5, TimeUnit.SECONDS));
        // The B browser must get nothing within 500 ms.
        assertNull(jettyB.messages.poll(500, TimeUnit.MILLISECONDS));

        System.setProperty("websocket.message.maxsize", "5");
        // Five characters against a maximum of 5 is accepted, so a size equal to the limit passes.
        MsgSendImpl.getInstance().send("B", "12345");
        assertEquals("12345", jettyB.messages.poll(5, TimeUnit.SECONDS));
        // These are two non-ASCII characters, so they are under 5 if counted as characters. Their
        // refusal shows the size is not measured as a plain character count.
        KDException tooBig = assertThrows(KDException.class, () -> MsgSendImpl.getInstance().send("B", "\u4e2d\u4e2d"));
        assertEquals(Constants.LIMIT_CODE, tooBig.getErrorCode().getCode());

        System.setProperty("websocket.request.throttling.limit", "3");
        KDException throttled = assertThrows(KDException.class, () -> {
            // With a limit of 3, assertThrows only needs one of the ten sends to throw; which send
            // is refused is not checked.
            for (int i = 0; i < 10; i++) {
                MsgSendImpl.getInstance().send("B", "m" + i);
            }
        });
        assertEquals(Constants.LIMIT_CODE, throttled.getErrorCode().getCode());
    }
}
