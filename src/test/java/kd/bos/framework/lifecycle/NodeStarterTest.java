/*
 * Starts a whole node and checks end to end that a message sent on the "inbox" channel reaches a
 * websocket client opened with a valid session token. It also checks that the node lists itself as
 * a cluster instance, wins master election, and leaves the instance list once stopped. A random
 * cluster name keeps other runs' state apart, and web.port 0 lets the node choose a free port,
 * which start returns.
 */
package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.instance.Instance;
import kd.bos.msgjet.impl.MsgSendImpl;
import kd.bos.session.SessionManager;

class NodeStarterTest {

    @Test
    void aStartedNodeDeliversMessagesAndLeadsItsCluster() throws Exception {
        System.setProperty("clusterName", "node-" + UUID.randomUUID());
        System.setProperty("web.port", "0");
        NodeStarter node = new NodeStarter();
        int port = node.start();
        try {
            // newSession returns the token the websocket URL must carry; the map gives the tenant,
            // account and user behind it.
            String token = SessionManager.newSession(new HashMap<>(Map.of("tenantId", "t1", "accountId", "a1", "userId", "u1")));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/msgwatch/jetty?identifytype=inbox&token=" + token),
                    new WebSocket.Listener() {
                        // Each text frame is queued, and request(1) asks for the next one; without
                        // it, no further frames would be delivered.
                        @Override
                        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                            received.add(data.toString());
                            ws.request(1);
                            return null;
                        }
                    }).get(5, TimeUnit.SECONDS);

            String text = null;
            // The message is sent again every 200 ms, up to 50 times (about 10 s), since the
            // socket may not yet be subscribed when the first sends happen.
            for (int i = 0; i < 50 && text == null; i++) {
                MsgSendImpl.getInstance().send("inbox", "hello");
                text = received.poll(200, TimeUnit.MILLISECONDS);
            }
            assertEquals("hello", text);
            socket.abort();

            assertTrue(ClusterInstances.getAllInstanceNodes().contains(Instance.getInstanceId()));
            // Election can lag behind startup, so this polls for about 5 s until this instance is
            // master.
            for (int i = 0; i < 50 && !Instance.getInstanceId().equals(ElectorManager.getMasterInstanceId()); i++) {
                Thread.sleep(100);
            }
            assertEquals(Instance.getInstanceId(), ElectorManager.getMasterInstanceId());
        } finally {
            node.stop();
        }
        // After stop, this node's entry is gone, and no other instance exists in this random
        // cluster, so the list is empty.
        assertTrue(ClusterInstances.getAllInstanceNodes().isEmpty());
    }
}
