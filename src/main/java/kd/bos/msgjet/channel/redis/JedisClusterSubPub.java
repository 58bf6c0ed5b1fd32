/*
 * Adapts a Redis cluster client to SubPub by forwarding publish and subscribe to it, while
 * reporting no channel-check support, so RedisChannel only logs a warning and never starts a
 * checker for it.
 */
package kd.bos.msgjet.channel.redis;

import java.util.Set;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

public class JedisClusterSubPub implements SubPub {

    private JedisCluster _jedis;

    JedisClusterSubPub(JedisCluster jedis) {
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
     * The field is declared as JedisCluster, so the instanceof test holds whenever it is non-null
     * and the method returns without closing the cluster client.
     */
    @Override
    public void close() {
        if (_jedis instanceof JedisCluster) {
            return;
        }

        _jedis.close();
    }

    @Override
    public boolean isSupportChannelCheck() {
        return false;
    }

    /**
     * Callers reach this only when isSupportChannelCheck is true, which it never is here.
     */
    @Override
    public Set<String> pubsubChannels(String pattern) {
         throw new UnsupportedOperationException("cluster not support yet");
    }
}
