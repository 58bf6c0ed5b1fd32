/*
 * Decides which channel every caller uses, and that is always the RedisChannel singleton.
 */
package kd.bos.msgjet.channel;

import kd.bos.msgjet.channel.redis.RedisChannel;

public class ChannelFactory {

    public static Channel getChannel() {
        return RedisChannel.getInstance();
    }
}
