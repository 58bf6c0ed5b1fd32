/*
 * Runs as a separate JVM, started by SuperZooEventifyCenterTest, which passes the cluster name and
 * instance id as -D properties and may read its standard output. It starts its heartbeat before
 * touching the store. Stopping LivingLookout at the end leaves its ephemeral "b" to the master's
 * clean-up of dead instances.
 */
package kd.bos.framework.zoowhisper.superzoo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.LivingLookout;

/**
 * A second instance of the cluster, in its own process: sets an ephemeral node "b" in the
 * directory args[0], sets and deletes a persistent node "p" there, then stops heartbeating and ends.
 * Given a node name args[1], it first watches the directory, printing the path of each change, and
 * ends only once two changes of that node (its set and its deletion) have reached it.
 */
public class OtherInstance {

    public static void main(String[] args) throws InterruptedException {
        LivingLookout.start("127.0.0.1:1");
        ZooEventifyCenter zoo = ZooEventifyCenterFactory.getMessageCenter();
        // With no node name the latch count is 0, so the await below returns at once.
        CountDownLatch changed = new CountDownLatch(args.length > 1 ? 2 : 0);
        if (args.length > 1) {
            // The watch is registered before the writes, so this process's own changes are printed
            // too.
            zoo.addWatch("configUrl", args[0], (path, value) -> {
                System.out.println(path);
                if (path.endsWith("/" + args[1])) {
                    changed.countDown();
                }
            });
        }
        zoo.setNode("configUrl", args[0], "b", "from-b");
        zoo.setNodeWithPersistent("configUrl", args[0], "p", "x");
        zoo.deleteNode("configUrl", args[0], "p");
        // Waits at most 20 s; on timeout it still exits with status 0.
        changed.await(20, TimeUnit.SECONDS);
        LivingLookout.stop();
        // halt skips shutdown hooks and ends the process with status 0, whatever other threads are
        // still running.
        Runtime.getRuntime().halt(0);
    }
}
