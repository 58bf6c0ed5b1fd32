/*
 * Hands out one SuperZooEventifyCenter, made when the class loads and shared by every caller.
 */
package kd.bos.framework.zoowhisper;

import kd.bos.framework.zoowhisper.superzoo.SuperZooEventifyCenter;

public class ZooEventifyCenterFactory {

    private static final ZooEventifyCenter MESSAGE_CENTER = new SuperZooEventifyCenter();

    public static ZooEventifyCenter getMessageCenter() {
        return MESSAGE_CENTER;
    }
}
