/*
 * Caches one consistent hashing bucket wrapper per RPC app id and one per message queue name, in
 * two separate maps. The getOrCreate methods build a bucket from the given host list on first use
 * and rebuild it when the cached node list stops matching that list. The plain getters only read
 * the cache and return null for a key that was never created.
 */
package kd.bos.stickysession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class StickySessionConsistentHashingManager {

    private static final Map<String, ConsistentHashingBucketWrapper<String>> APPID_HASHINGBUCKET_MAP = new ConcurrentHashMap<>(32);
    private static final Map<String, ConsistentHashingBucketWrapper<String>> QUEUE_HASHINGBUCKET_MAP = new ConcurrentHashMap<>(256);

    public static ConsistentHashingBucketWrapper<String> getOrCreateRpcHashingBucket(String appId, List<String> hostList) {
        // The cached bucket is reused only when its nodes match the hosts in count and contain
        // every host, in any order. Cached [a, b] with hosts [b, a] is reused, while hosts [a, c]
        // or [a, b, c] build a new bucket that replaces the map entry. The lock is taken only on
        // that rebuild path.
        ConsistentHashingBucketWrapper<String> hashingBucketWrapper = APPID_HASHINGBUCKET_MAP.computeIfAbsent(appId, key -> new ConsistentHashingBucketWrapper<>(new ConsistentHashingBucket<>(hostList)));
        List<String> nodeList = hashingBucketWrapper.getNodeList();
        if (nodeList.size() == hostList.size() && nodeList.containsAll(hostList)) {
            return hashingBucketWrapper;
        }
        synchronized (StickySessionConsistentHashingManager.class) {
            hashingBucketWrapper = new ConsistentHashingBucketWrapper<>(new ConsistentHashingBucket<>(hostList));
            APPID_HASHINGBUCKET_MAP.put(appId, hashingBucketWrapper);
            return hashingBucketWrapper;
        }
    }

    public static ConsistentHashingBucketWrapper<String> getRpcHashingBucket(String appId) {
        return APPID_HASHINGBUCKET_MAP.get(appId);
    }

    public static ConsistentHashingBucketWrapper<String> getOrCreateMqHashingBucket(String queueRealName, List<String> hostList) {
        // Same reuse-or-rebuild rule as the RPC method, keyed by queue name.
        ConsistentHashingBucketWrapper<String> hashingBucketWrapper = QUEUE_HASHINGBUCKET_MAP.computeIfAbsent(queueRealName, key -> new ConsistentHashingBucketWrapper<>(new ConsistentHashingBucket<>(hostList)));
        List<String> nodeList = hashingBucketWrapper.getNodeList();
        if (nodeList.size() == hostList.size() && nodeList.containsAll(hostList)) {
            return hashingBucketWrapper;
        }
        synchronized (StickySessionConsistentHashingManager.class) {
            hashingBucketWrapper = new ConsistentHashingBucketWrapper<>(new ConsistentHashingBucket<>(hostList));
            QUEUE_HASHINGBUCKET_MAP.put(queueRealName, hashingBucketWrapper);
            return hashingBucketWrapper;
        }
    }

    public static ConsistentHashingBucketWrapper<String> getMqHashingBucket(String queueRealName) {
        return QUEUE_HASHINGBUCKET_MAP.get(queueRealName);
    }

}
