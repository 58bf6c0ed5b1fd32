package kd.bos.framework.zoowhisper.superzoo;

import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.instance.LivingLookout;

/**
 * A second instance of the cluster, in its own process: sets an ephemeral node "b" in the
 * directory args[0], sets and deletes a persistent node "p" there, then stops heartbeating and ends.
 */
public class OtherInstance {

    public static void main(String[] args) {
        LivingLookout.start("127.0.0.1:1");
        ZooEventifyCenter zoo = ZooEventifyCenterFactory.getMessageCenter();
        zoo.setNode("configUrl", args[0], "b", "from-b");
        zoo.setNodeWithPersistent("configUrl", args[0], "p", "x");
        zoo.deleteNode("configUrl", args[0], "p");
        LivingLookout.stop();
        Runtime.getRuntime().halt(0);
    }
}
