/*
 * Checks that the Redis subscriber started by ChannelCustomer recovers when Redis drops its
 * connection while the client socket stays open. The static block starts a RedisRelay and points
 * the client settings at it through system properties. It also turns the channel check on, with a
 * one-second interval and a single allowed failure, so a broken subscription is noticed within
 * seconds. Received collects every delivered message in one shared queue. awaitSubscribed asks
 * Redis directly until the channel has a subscriber. The test sends one message before the cut and
 * one after, and expects each exactly once.
 */
package kd.bos.msgjet.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.msgjet.MsgReceive;
import kd.bos.msgjet.MsgReceiveListener;
import redis.clients.jedis.Jedis;

class ChannelCustomerTest {

    /**
     * A random id keeps concurrent runs on one Redis from hearing each other's messages.
     */
    private static final String CHANNEL = "msgjet-" + UUID.randomUUID() + "_msgchannel";

    private static final RedisRelay relay;

    static {
        try {
            // A static initializer cannot throw a checked exception, so a failure to open the
            // relay's server socket is rethrown unchecked and fails class loading.
            relay = new RedisRelay();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The client connects through the relay rather than to Redis itself; that is what lets the
        // relay cut the subscription later.
        System.setProperty("redis.servers", "127.0.0.1:" + relay.getPort());
        // The cluster name is CHANNEL without its suffix, so the channel the code under test
        // subscribes to is CHANNEL, the same name awaitSubscribed watches.
        System.setProperty("clusterName", CHANNEL.replace("_msgchannel", ""));
        System.setProperty("websocket.redis.channel.check.enable", "true");
        System.setProperty("websocket.redis.channel.check.interval.seconds", "1");
        System.setProperty("websocket.redis.channel.check.max.failed.times", "1");
    }

    static class Received implements MsgReceive {
        static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

        @Override
        public void onMessage(String message) {
            messages.add(message);
        }
    }

    static void awaitSubscribed() throws InterruptedException {
        // This connects straight to Redis on 6379, past the relay, so checking never creates a
        // relay pair. It waits at most 100 × 100 ms = 10 s and returns quietly on timeout, leaving
        // the following poll to fail.
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            for (int i = 0; i < 100 && jedis.pubsubNumSub(CHANNEL).get(CHANNEL).equals("0"); i++) {
                Thread.sleep(100);
            }
        }
    }

    @Test
    void subscribesAgainAfterTheCheckerDisconnectsAndDropsHeartbeats() throws Exception {
        MsgReceiveListener.register(new Received());
        ChannelCustomer.start();
        awaitSubscribed();

        Channel channel = ChannelFactory.getChannel();
        // The heartbeat is not expected at the listener: the next poll must return "before".
        channel.send(SubPubHeartbeat.HEARTBEAT);
        channel.send("before");
        assertEquals("before", Received.messages.poll(5, TimeUnit.SECONDS));

        // Redis drops the subscriber while its socket stays open: only the checker can notice.
        relay.cutSubscribers();
        // This gives Redis time to notice the closed connection and drop the old subscriber.
        // Otherwise awaitSubscribed could still see the old count of 1 and return before the new
        // subscription exists.
        Thread.sleep(500);
        awaitSubscribed();
        channel.send("after");
        assertEquals("after", Received.messages.poll(5, TimeUnit.SECONDS));
        // No second copy of "after" may arrive within 200 ms.
        assertNull(Received.messages.poll(200, TimeUnit.MILLISECONDS));
    }
}
