/*
 * Integration tests of the store-backed ZooEventifyCenter against a local Redis. They cover node
 * storage and deletion, listing of cluster instances, watchers that see changes from this process
 * and from a second JVM running OtherInstance, and the elected master removing a dead instance's
 * ephemeral nodes. All tests share one center and a random cluster name set before any test, and
 * each test uses its own directories. AfterAll stops election and heartbeat, then deletes every
 * Redis key under "cluster:<name>:".
 */
package kd.bos.framework.zoowhisper.superzoo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.redis.RedisServers;
import kd.bos.elect.ElectFactory;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.zoowhisper.NodeChangeListenerWithInit;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.framework.zoowhisper.superzoo.m.ElectorManager;
import kd.bos.framework.zoowhisper.superzoo.m.InstanceManager;
import kd.bos.instance.Instance;
import kd.bos.instance.LivingLookout;
import kd.bos.util.CoreConstants;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

class SuperZooEventifyCenterTest {

    /**
     * A random name per run, so keys and instance ids never clash with earlier runs.
     */
    private static final String CLUSTER = "zootest" + UUID.randomUUID().toString().replace("-", "");
    private static final String R = "configUrl";
    private static ZooEventifyCenter zoo;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("clusterName", CLUSTER);
        // a process that touches the store before it serves is no master
        zoo = ZooEventifyCenterFactory.getMessageCenter();
        // The 1 s pause gives any election set off by getMessageCenter time to show, before
        // checking there is still no master.
        Thread.sleep(1000);
        assertNull(ElectorManager.getMasterInstanceId());
        // Starting the heartbeat makes this instance eligible. The loop polls about 5 s for a
        // master, which the dead-instance test expects to be this instance.
        LivingLookout.start("127.0.0.1:1");
        for (int i = 0; i < 50 && ElectorManager.getMasterInstanceId() == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        ElectFactory.stopAll();
        LivingLookout.stop();
        try (Jedis jedis = RedisServers.getPool().getResource()) {
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                // SCAN walks the keyspace in batches and ends when the cursor comes back to its
                // start value. Keys are deleted as each batch arrives.
                ScanResult<String> keys = jedis.scan(cursor, new ScanParams().match("cluster:" + CLUSTER + ":*"));
                keys.getResult().forEach(jedis::del);
                cursor = keys.getCursor();
            } while (!cursor.equals(ScanParams.SCAN_POINTER_START));
        }
        System.clearProperty("clusterName");
    }

    @Test
    void nodeStore() {
        zoo.setNodeWithPersistent(R, "/s", "n1", "v1");
        // A trailing slash is normalised, so n2 also lands under "/s". Listing "/s" shows only its
        // direct nodes, not the "x" under "/s/d".
        zoo.setNodeWithPersistent(R, "/s/", "n2", "v2");
        zoo.setNodeWithPersistent(R, "/s/d", "x", "1");
        assertEquals("v1", zoo.getNodeValue(R, "/s", "n1"));
        assertEquals(Map.of("n1", "v1", "n2", "v2"), zoo.getChildren(R, "/s"));
        assertEquals(List.of("n1", "n2"), zoo.getChildrenNames(R, "/s").stream().sorted().toList());
        // existsNode takes either a full path or a directory plus a node name.
        assertTrue(zoo.existsNode(R, "/s/n1"));
        assertTrue(zoo.existsNode(R, "/s", "n2"));
        // A cross-cluster read with this cluster's name matches the local read, and any other
        // cluster name sees nothing.
        assertEquals(zoo.getChildren(R, "/s"), zoo.getChildrenForCrossCluster(R, CLUSTER, "/s"));
        assertTrue(zoo.getChildrenForCrossCluster(R, CLUSTER + "x", "/s").isEmpty());

        zoo.deleteNode(R, "/s", "n1");
        assertFalse(zoo.existsNode(R, "/s", "n1"));
        assertTrue(zoo.existsNode(R, "/s", "n2"));
        // deleteDirectory also removes subdirectories, so "/s/d" is empty afterwards.
        zoo.deleteDirectory(R, "/s");
        assertTrue(zoo.getChildren(R, "/s").isEmpty());
        assertTrue(zoo.getChildren(R, "/s/d").isEmpty());
        assertEquals("127.0.0.1:6379", zoo.getAddress(R));
        // An empty node name is rejected.
        assertThrows(IllegalArgumentException.class, () -> zoo.setNode(R, "/s", "", "v"));
    }

    @Test
    void aNodeSetAgainThenDeletedIsNotWrittenBackByItsRefresh() throws Exception {
        // setNode writes an ephemeral node, and setting it again through "/e/" overwrites the same
        // node.
        zoo.setNode(R, "/e", "n", "v1");
        zoo.setNode(R, "/e/", "n", "v2");
        assertEquals("v2", zoo.getNodeValue(R, "/e", "n"));
        zoo.deleteNode(R, "/e", "n");
        // the refresh of a set node runs 30 s after it
        Thread.sleep(31000);
        assertFalse(zoo.existsNode(R, "/e", "n"));
    }

    @Test
    void clusterInstancesAreTheNodesUnderTheMonitorPaths() {
        zoo.setNodeWithPersistent(R, CoreConstants.MONITORROOTPATH, "i1(127.0.0.1:8080)", "a");
        zoo.setNodeWithPersistent(R, CoreConstants.XNODE_MONITORROOTPATH, "x1(127.0.0.1:9090)", "b");
        // Instance ids come from names of the form "id(host:port)" with only the part before "("
        // kept, while xnodes come back with their full names and values.
        assertEquals(List.of("i1"), ClusterInstances.getAllInstanceNodes());
        assertEquals(Map.of("x1(127.0.0.1:9090)", "b"), ClusterInstances.getAllXNodesString());
    }

    @Test
    void watchersHearOfChangesOnThisAndAnotherInstance() throws Exception {
        zoo.setNodeWithPersistent(R, "/w1", "a0", "0");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        CompletableFuture<Map<String, String>> init = new CompletableFuture<>();
        // init receives the children present when the watch is added. onChange receives the path
        // and the new value, which is null after a delete.
        zoo.addWatch(R, "/w1", new NodeChangeListenerWithInit() {
            @Override
            public void init(Map<String, String> children) {
                init.complete(children);
            }

            @Override
            public void onChange(String path, String value) {
                events.add(path + "=" + value);
            }
        });
        assertEquals(Map.of("a0", "0"), init.get(1, TimeUnit.SECONDS));
        zoo.setNodeWithPersistent(R, "/w1", "a1", "1");
        awaitEvent(events, "/w1/a1=1");
        zoo.deleteNode(R, "/w1", "a1");
        awaitEvent(events, "/w1/a1=null");

        // The other JVM writes "b", then sets and deletes "p". awaitEvent discards the "p" set
        // event between the two awaited events.
        runOtherInstance("b1", "/w1");
        awaitEvent(events, "/w1/b=from-b");
        awaitEvent(events, "/w1/p=null");
    }

    @Test
    void eachChangeReachesEachWatcherOnce() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // the paths only: a listener reads the node's value when the change reaches it
        zoo.addWatch(R, "/w3", (path, value) -> events.add(path));
        // Passing "m" makes the other process wait until it sees both changes of "m". Its output
        // is piped so its lines can be compared with this watcher's.
        Process other = otherInstance("b3", "/w3", "m").redirectOutput(ProcessBuilder.Redirect.PIPE).start();
        // Waits up to 30 s for the other process's three changes (set b, set p, delete p) before
        // this process makes its own two, so both watchers see one order.
        for (int i = 0; i < 300 && events.size() < 3; i++) {
            Thread.sleep(100);
        }
        zoo.setNodeWithPersistent(R, "/w3", "m", "1");
        zoo.deleteNode(R, "/w3", "m");
        List<String> expected = List.of("/w3/b", "/w3/p", "/w3/p", "/w3/m", "/w3/m");
        // Each change shows up exactly once per watcher, in the same order, in both processes.
        // readAllBytes below blocks until the other process closes its output.
        assertEquals(expected, events);
        assertEquals(expected, new String(other.getInputStream().readAllBytes()).lines().toList());
        assertTrue(other.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void masterDeletesTheEphemeralNodesOfADeadInstance() throws Exception {
        // Relies on start having made this process master.
        assertEquals(Instance.getInstanceId(), ElectorManager.getMasterInstanceId());
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        zoo.addWatch(R, "/w2", (path, value) -> events.add(path + "=" + value));

        // b2's ephemeral "b" outlives its process. When its heartbeat stops, the master deletes
        // the node, seen as "/w2/b=null", and later drops the instance id b2 + cluster name.
        runOtherInstance("b2", "/w2");
        awaitEvent(events, "/w2/b=from-b");
        awaitEvent(events, "/w2/b=null");
        assertFalse(zoo.existsNode(R, "/w2", "b"));
        for (int i = 0; i < 50 && InstanceManager.getAllInstances().contains("b2" + CLUSTER); i++) {
            Thread.sleep(100);
        }
        assertFalse(InstanceManager.getAllInstances().contains("b2" + CLUSTER));
    }

    /**
     * Launches OtherInstance with this JVM's binary and classpath, the same cluster name, and an
     * instance id of id followed by the cluster name. Output and errors are discarded unless the
     * caller redirects them again.
     */
    private static ProcessBuilder otherInstance(String id, String... args) {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"), "-DclusterName=" + CLUSTER,
                "-Dinstance.id=" + id + CLUSTER, OtherInstance.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
    }

    /**
     * Fails if the child runs past 30 s or exits with a nonzero status.
     */
    private static void runOtherInstance(String id, String path) throws Exception {
        Process p = otherInstance(id, path).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /**
     * Discards events until the expected one arrives, under one 30 s deadline for the whole wait.
     * When poll times out it returns null, which ends the loop and fails the assertion.
     */
    private static void awaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        String event;
        do {
            event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (event != null && !event.equals(expected));
        assertEquals(expected, event);
    }
}
