package kd.bos.framework.zoowhisper;

import java.util.Map;

/**
 * A listener that is first handed the nodes present in the directory when the watch is added.
 */
public interface NodeChangeListenerWithInit extends NodeChangeListener {

    /**
     * @param children the directory's nodes, name to value
     */
    void init(Map<String, String> children);
}
