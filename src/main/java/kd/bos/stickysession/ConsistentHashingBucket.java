/*
 * Maps string keys to nodes by consistent hashing, so adding or removing a node moves only the
 * keys next to its points. The constructor places each node's points on a sorted ring keyed by
 * hash. getNode then takes the first point at or after the key's hash.
 */
package kd.bos.stickysession;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A hash ring on which each node stands at STICKYSESSION_LB_PROVIDER_SIZE_VALUE points; a key
 * belongs to the first node at or after its own hash.
 */
public class ConsistentHashingBucket<T> {

    private final List<T> nodeList;
    private final TreeMap<Long, T> ring = new TreeMap<>();

    public ConsistentHashingBucket(List<T> nodeList) {
        // A copy, so later changes to the caller's list alter neither the node list nor the ring.
        this.nodeList = new ArrayList<>(nodeList);
        // At least one point per node even when the constant is zero or negative; each point
        // hashes node.toString(), "#" and its index.
        int points = Math.max(1, StickySessionConstants.STICKYSESSION_LB_PROVIDER_SIZE_VALUE);
        for (T node : this.nodeList) {
            for (int i = 0; i < points; i++) {
                ring.put(hash(node + "#" + i), node);
            }
        }
    }

    public List<T> getNodeList() {
        return nodeList;
    }

    /**
     * Null when the bucket has no node.
     */
    public T getNode(String key) {
        if (ring.isEmpty()) {
            return null;
        }
        Map.Entry<Long, T> entry = ring.ceilingEntry(hash(key));
        // A hash above the last point wraps round to the first, so the ring has no end.
        return entry != null ? entry.getValue() : ring.firstEntry().getValue();
    }

    private static long hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // The first eight bytes of the MD5 digest, read big-endian as a signed long; two
            // points that hash alike overwrite each other, and the later node keeps the spot.
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
