/*
 * Builds thread factories whose threads are daemons, so they don't keep the JVM from exiting.
 */
package kd.bos.msgjet.channel.redis;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedDaemonThreadFactory {

    /**
     * Daemon threads named name-1, name-2, ...
     */
    public static ThreadFactory create(String name) {
        // Each factory gets its own counter, so two factories made with the same name both number
        // their threads from 1.
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
