/*
 * Delegates the node lookup and the node list to the bucket it wraps, adding no state of its own.
 */
package kd.bos.stickysession;

import java.util.List;

/**
 * The bucket that StickySessionConsistentHashingManager caches for an app or a queue.
 */
public class ConsistentHashingBucketWrapper<T> {

    private final ConsistentHashingBucket<T> bucket;

    public ConsistentHashingBucketWrapper(ConsistentHashingBucket<T> bucket) {
        this.bucket = bucket;
    }

    public List<T> getNodeList() {
        return bucket.getNodeList();
    }

    public T getNode(String key) {
        return bucket.getNode(key);
    }
}
