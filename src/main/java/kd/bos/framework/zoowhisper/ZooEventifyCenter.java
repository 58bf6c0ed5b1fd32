/*
 * Declares the node-tree operations that the center from ZooEventifyCenterFactory provides. They
 * cover writes and deletes of nodes and directories, and reads of one node, of a directory's nodes
 * or of their names. Watches report changes to a NodeChangeListener. Every call names a region
 * first, then a directory path, and a node is a name within that directory.
 */
package kd.bos.framework.zoowhisper;

import java.util.List;
import java.util.Map;

/**
 * The cluster's node tree: nodes by directory path and name, shared by every instance of the
 * cluster, and watches that tell a listener of each change under a directory. A region names the
 * store that holds the nodes.
 */
public interface ZooEventifyCenter {

    void addWatch(String region, String path, NodeChangeListener listener);

    /**
     * Sets an ephemeral node: it is rewritten on a schedule, and deleted once its instance is dead.
     */
    void setNode(String region, String path, String nodeName, String nodeValue);

    void setNode(String region, String path, String nodeName, String nodeValue, boolean isScheduleSave);

    void setNodeWithPersistent(String region, String path, String nodeName, String nodeValue);

    void deleteNode(String region, String path, String nodeName);

    /**
     * Deletes the directory's node and every node below it.
     */
    void deleteDirectory(String region, String path);

    /**
     * The directory's nodes, name to value.
     */
    Map<String, String> getChildren(String region, String path);

    boolean existsNode(String region, String fullPath);

    /**
     * The same check as the full-path form, with the directory and the name given apart.
     */
    boolean existsNode(String region, String parentPath, String nodeName);

    List<String> getChildrenNames(String region, String path);

    String getNodeValue(String region, String path, String nodeName);

    /**
     * The directory's nodes in the named cluster.
     */
    Map<String, String> getChildrenForCrossCluster(String region, String clusterName, String path);

    /**
     * The address of the store.
     */
    String getAddress(String region);
}
