/*
 * Forwards TCP traffic between each client and the local Redis on port 6379, with two pump threads
 * per accepted connection, one for each direction. The accept loop records every connection as a
 * Pair in a copy-on-write list, so cutSubscribers can walk it while new pairs are being added. A
 * pump marks its pair as subscribed when bytes from the client contain SUBSCRIBE. The cut flag
 * stops the pumps from closing the client socket after the Redis side has been closed on purpose,
 * which is what keeps the connection half open.
 */
package kd.bos.msgjet.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A TCP relay to the local Redis whose Redis side of the subscribed connections can be cut while
 * their client side stays open: the half-open connection that RedisChannelChecker looks for.
 */
class RedisRelay {

    /**
     * The flags are volatile because pump threads and the caller of cutSubscribers write and read
     * them on different threads.
     */
    private static class Pair {
        Socket client;
        Socket redis;
        volatile boolean subscribed;
        volatile boolean cut;
    }

    private final ServerSocket server;

    private final List<Pair> pairs = new CopyOnWriteArrayList<>();

    RedisRelay() throws IOException {
        // Port 0 lets the system pick a free port, which getPort reports. The socket is bound to
        // loopback only, with a backlog of 50.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Pair pair = new Pair();
                // accept blocks until a client connects. An IOException here, or from opening the
                // Redis socket below, ends the accept loop through daemon's catch.
                pair.client = server.accept();
                pair.redis = new Socket("127.0.0.1", 6379);
                pairs.add(pair);
                daemon(() -> pump(pair, pair.client, pair.redis));
                daemon(() -> pump(pair, pair.redis, pair.client));
            }
        });
    }

    int getPort() {
        return server.getLocalPort();
    }

    void cutSubscribers() throws IOException {
        for (Pair pair : pairs) {
            // Only pairs that sent SUBSCRIBE are cut, so a publishing connection keeps working.
            // The cut check keeps a pair from being closed twice.
            if (pair.subscribed && !pair.cut) {
                pair.cut = true;
                // Closing the Redis socket makes Redis drop the subscriber. The Redis-to-client
                // pump then ends, and its finally block leaves the client open because cut is
                // already true.
                pair.redis.close();
            }
        }
    }

    private static void pump(Pair pair, Socket from, Socket to) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = from.getInputStream()) {
            OutputStream out = to.getOutputStream();
            // read returns -1 at end of stream and at least 1 otherwise, so the loop runs until
            // the source closes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                // Only bytes flowing from the client are inspected. Each chunk is decoded as ASCII
                // on its own, and any chunk containing the word marks the pair, including
                // PSUBSCRIBE.
                if (from == pair.client && new String(buffer, 0, n, StandardCharsets.US_ASCII).contains("SUBSCRIBE")) {
                    pair.subscribed = true;
                }
                out.write(buffer, 0, n);
            }
        } finally {
            // Without a cut, either direction ending closes both sockets. That makes the other
            // pump's blocked read fail and end as well.
            if (!pair.cut) {
                pair.client.close();
                pair.redis.close();
            }
        }
    }

    private interface IORunnable {
        void run() throws IOException;
    }

    /**
     * Daemon threads never keep the JVM alive after the tests finish. An IOException counts as the
     * normal end of a connection; any other exception goes to the thread's uncaught-exception
     * handler.
     */
    private static void daemon(IORunnable task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                // the connection ended
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
