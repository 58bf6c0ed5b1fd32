/*
 * Common view over single-node and cluster Redis clients for publish, blocking subscribe and
 * optional channel listing; close narrows AutoCloseable so callers handle no checked exception.
 */
package kd.bos.msgjet.channel.redis;

import java.util.Set;

import redis.clients.jedis.JedisPubSub;

public interface SubPub extends AutoCloseable {

    Long publish(String channel, String message);

    void subscribe(JedisPubSub jedisPubSub, String... channels);

    @Override
    void close();

    boolean isSupportChannelCheck();

    Set<String> pubsubChannels(String pattern);
}
