/*
 * Runs one background thread per process that holds this node's subscription on the channel from
 * ChannelFactory. Whenever the subscription ends, the thread subscribes again, so messages keep
 * arriving after a dropped connection.
 */
package kd.bos.msgjet.channel;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Keeps this node subscribed to the channel. registerCustomer() blocks while subscribed and
 * returns or fails when the subscription ends, for example when RedisChannelChecker disconnects
 * it; it is then called again, after a pause when it failed.
 */
public class ChannelCustomer {

    private static final long RETRY_PAUSE_MILLIS = 1000L;

    /**
     * Guards start, so that a second call from any thread starts no second subscriber.
     */
    private static final AtomicBoolean started = new AtomicBoolean();

    private static Log log = LogFactory.getLog(ChannelCustomer.class);

    /**
     * Starts the subscriber thread once per process.
     */
    public static void start() {
        if (started.compareAndSet(false, true)) {
            ThreadPools.executeOnce("websocket-channel-customer", ChannelCustomer::run);
        }
    }

    private static void run() {
        while (true) {
            try {
                // When this returns normally, the loop subscribes again at once, with no pause.
                ChannelFactory.getChannel().registerCustomer();
            } catch (Exception | Error e) {
                log.warn("channel subscription ended, subscribing again: " + e);
                try {
                    // The pause stops a connection that keeps failing from being retried in a
                    // tight loop.
                    Thread.sleep(RETRY_PAUSE_MILLIS);
                } catch (InterruptedException ie) {
                    // An interrupt during the pause ends the thread, and start will not launch
                    // another one because started stays true.
                    return;
                }
            }
        }
    }
}
