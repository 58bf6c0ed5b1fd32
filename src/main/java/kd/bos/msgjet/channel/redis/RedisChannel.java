/*
 * Carries messages between nodes over one Redis pub/sub channel named after the cluster. send
 * opens a client for each call and publishes. registerCustomer blocks inside subscribe, and
 * Subscriber passes each incoming message to the listener. It can also start a
 * RedisChannelChecker, which may disconnect the subscriber so that the blocking call returns. On
 * exit it unsubscribes if still subscribed, then disconnects, and rethrows failures as
 * KDException.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.Channel;
import kd.bos.msgjet.websocket.WebSocketConfig;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisChannel implements Channel {

    private static RedisChannel instance = new RedisChannel();

    private static Log log = LogFactory.getLog(RedisChannel.class);

    public static Channel getInstance() {
        return instance;
    }

    private SubPub getJedis() {
        return RedisUtil.getClient();
    }

    @Override
    public void send(String message) {
        try (SubPub jedis = getJedis()) {
            jedis.publish(channel, message);
        } catch (KDException e) {
            Throwable cause =  e.getCause();
            if (cause instanceof JedisConnectionException) {
                log.error("redis connection error", e);
            }
            throw e;
        }
    }

    /**
     * Built when the singleton is constructed at class load; for example, cluster name " prod "
     * gives "prod_msgchannel".
     */
    private final String channel = Instance.getClusterName().trim() + "_msgchannel";

    private final MsgReceiveListener receiver = new MsgReceiveListener();

    @Override
    public void registerCustomer() {
        Subscriber subscriber = new Subscriber(receiver);
        try (SubPub jedis = getJedis()) {
            // The checker must start before subscribe, because subscribe does not return until the
            // subscription ends.
            if (WebSocketConfig.isRedisChannelCheckEnable()) {
                if (jedis.isSupportChannelCheck()) {
                    RedisChannelChecker.startChecker(subscriber, channel);
                } else {
                    log.warn("this redis mode not support channel checking, redis:{}", jedis.getClass().getSimpleName());
                }
            }

            // Blocks this thread until unsubscribe or until the connection drops, for example when
            // the checker calls subscriber.disconnect().
            jedis.subscribe(subscriber, channel);
        } catch (Exception | Error e) {
            log.error("registerConsumer subscribe error", e);
            throw new KDException(BosErrorCode.bOS, e);
        } finally {
            // Runs after both a normal return and a failure: it unsubscribes only if still
            // subscribed, and always attempts the disconnect last.
            if (subscriber.isSubscribed()) {
                unsubscribe(subscriber);
            }
            disconnectClient(subscriber);
        }
    }

    private void unsubscribe(Subscriber subscriber) {
        try {
            subscriber.unsubscribe();
        } catch (Exception | Error e) {
            log.error("registerConsumer unsubscribe error", e);
            throw new KDException(BosErrorCode.bOS, e);
        }
    }

    private void disconnectClient(Subscriber subscriber) {
        try {
            subscriber.disconnect();
        } catch (Exception | Error e) {
            log.error("registerConsumer disconnect redis error", e);
            throw new KDException(BosErrorCode.bOS, e);
        }
    }
}
