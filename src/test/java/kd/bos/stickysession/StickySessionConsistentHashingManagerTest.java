/*
 * Checks that StickySessionConsistentHashingManager keeps one bucket per name and host set, with
 * the RPC and MQ caches kept apart. It also checks that dropping a host moves only the keys that
 * host held.
 */
package kd.bos.stickysession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StickySessionConsistentHashingManagerTest {

    @Test
    void bucketsFollowTheHostsAndKeysStayOnTheirNode() {
        List<String> hosts = new ArrayList<>(List.of("10.0.0.1:8080", "10.0.0.2:8080", "10.0.0.3:8080"));
        ConsistentHashingBucketWrapper<String> bucket = StickySessionConsistentHashingManager.getOrCreateRpcHashingBucket("app", hosts);
        // The same hosts in another order give back the same instance, so host order does not
        // matter.
        assertSame(bucket, StickySessionConsistentHashingManager.getOrCreateRpcHashingBucket("app",
                List.of("10.0.0.3:8080", "10.0.0.1:8080", "10.0.0.2:8080")));
        hosts.clear();
        // Clearing the caller's list after creation leaves three nodes, so the bucket does not
        // share that list.
        assertEquals(3, bucket.getNodeList().size());
        // Creating an RPC bucket leaves the MQ cache for that name empty.
        assertNull(StickySessionConsistentHashingManager.getMqHashingBucket("app"));

        List<String> two = List.of("10.0.0.1:8080", "10.0.0.2:8080");
        // A changed host set builds a new bucket and replaces the old one under the same name.
        ConsistentHashingBucketWrapper<String> smaller = StickySessionConsistentHashingManager.getOrCreateRpcHashingBucket("app", two);
        assertNotSame(bucket, smaller);
        assertSame(smaller, StickySessionConsistentHashingManager.getRpcHashingBucket("app"));
        // Keys map to the same node on every call. Those on a surviving host stay put, and the
        // rest move onto a surviving host.
        for (int i = 0; i < 50; i++) {
            String key = "session-" + i;
            String node = bucket.getNode(key);
            assertEquals(node, bucket.getNode(key));
            // only the keys of the host that left move
            if (two.contains(node)) {
                assertEquals(node, smaller.getNode(key));
            }
            assertTrue(two.contains(smaller.getNode(key)));
        }

        ConsistentHashingBucketWrapper<String> queue = StickySessionConsistentHashingManager.getOrCreateMqHashingBucket("queue", two);
        assertSame(queue, StickySessionConsistentHashingManager.getOrCreateMqHashingBucket("queue", two));
        // An MQ bucket over the same hosts puts a key on the same node as the RPC bucket.
        assertEquals(smaller.getNode("k"), queue.getNode("k"));
    }
}
