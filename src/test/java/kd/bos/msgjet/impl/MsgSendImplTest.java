package kd.bos.msgjet.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.msgjet.Constants;
import kd.bos.msgjet.MsgReceive;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelCustomer;
import redis.clients.jedis.Jedis;

class MsgSendImplTest {

    private static final String CLUSTER = "msgjet-" + UUID.randomUUID();

    static {
        System.setProperty("clusterName", CLUSTER);
    }

    static class Received implements MsgReceive {
        static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }
    }

    @Test
    void sendReachesTheReceiversWithinTheLimits() throws Exception {
        MsgReceiveListener.register(new Received());
        ChannelCustomer.start();
        String channel = CLUSTER + "_msgchannel";
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            for (int i = 0; i < 100 && jedis.pubsubNumSub(channel).get(channel).equals("0"); i++) {
                Thread.sleep(100);
            }
        }

        MsgSendImpl.getInstance().send("A", "hello");
        assertEquals("helloidentifytype:A", Received.messages.poll(5, TimeUnit.SECONDS));

        System.setProperty("websocket.message.maxsize", "5");
        MsgSendImpl.getInstance().send("A", "12345");
        KDException tooBig = assertThrows(KDException.class, () -> MsgSendImpl.getInstance().send("A", "\u4e2d\u4e2d"));
        assertEquals(Constants.LIMIT_CODE, tooBig.getErrorCode().getCode());
        System.clearProperty("websocket.message.maxsize");

        System.setProperty("websocket.request.throttling.limit", "3");
        KDException throttled = assertThrows(KDException.class, () -> {
            for (int i = 0; i < 10; i++) {
                MsgSendImpl.getInstance().send("A", "m" + i);
            }
        });
        assertEquals(Constants.LIMIT_CODE, throttled.getErrorCode().getCode());
    }
}
