/*
 * Answers one question about this node's role from system properties.
 */
package kd.bos.util;

/**
 * This node's web port, the property "web.port".
 */
public class WebPortUtil {

    /**
     * A node with a web port serves the web.
     */
    public static boolean isWebNode() {
        // An empty "web.port" counts as unset, while any other text, even spaces, makes this a web
        // node.
        return StringUtils.isNotEmpty(System.getProperty("web.port"));
    }
}
