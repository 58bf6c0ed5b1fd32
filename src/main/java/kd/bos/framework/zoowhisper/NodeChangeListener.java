package kd.bos.framework.zoowhisper;

/**
 * Told of each change to a node in a watched directory.
 */
public interface NodeChangeListener {

    /**
     * @param path  the node's full path, e.g. "/a/b"
     * @param value the node's value now, null once it is deleted
     */
    void onChange(String path, String value);
}
