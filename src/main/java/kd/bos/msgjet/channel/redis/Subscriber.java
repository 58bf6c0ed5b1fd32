/*
 * Receives Redis pub/sub messages, drops heartbeats and passes the rest to the listener. It keeps
 * the connection given to proceed so that another thread can disconnect it and end the blocking
 * subscription.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.SubPubHeartbeat;

import redis.clients.jedis.Client;
import redis.clients.jedis.JedisPubSub;

public class Subscriber extends JedisPubSub {

    private final MsgReceiveListener listener;

    /**
     * Volatile because it is set on the subscribing thread and read by the checker thread in
     * disconnect.
     */
    private volatile Client client;

    public Subscriber(MsgReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String channel, String message) {
        if (SubPubHeartbeat.isHeartbeat(message)) {
            return;
        }
        listener.recive(message);
    }

    @Override
    public void proceed(Client client, String... channels) {
        this.client = client;
        super.proceed(client, channels);
    }

    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }
}
