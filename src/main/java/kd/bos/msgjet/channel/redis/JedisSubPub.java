/*
 * Adapts a single-node Redis client to SubPub, forwarding every call to it and supporting the
 * channel-list check that RedisChannelChecker relies on.
 */
package kd.bos.msgjet.channel.redis;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class JedisSubPub implements SubPub {

    private Jedis _jedis;

    JedisSubPub(Jedis jedis) {
        this._jedis = jedis;
    }

    @Override
    public Long publish(String channel, String message) {
        return _jedis.publish(channel, message);
    }

    @Override
    public void subscribe(JedisPubSub jedisPubSub, String... channels) {
        _jedis.subscribe(jedisPubSub, channels);
    }

    /**
     * Unlike the cluster adapter, this closes the client, ending each try-with-resources block.
     */
    @Override
    public void close() {
        _jedis.close();
    }

    @Override
    public boolean isSupportChannelCheck() {
        return true;
    }

    @Override
    public Set<String> pubsubChannels(String pattern) {
        // Runs PUBSUB CHANNELS with a glob pattern and copies the result into a HashSet; the
        // checker passes the exact channel name, so the set is empty when nobody is subscribed.
        return new HashSet<>(_jedis.pubsubChannels(pattern));
    }
}
