/*
 * The sending side of the cluster-wide push to browsers, keyed by identify type.
 */
package kd.bos.msgjet;

/**
 * Pushes a message to the browsers connected with the given identify type, on any node of the
 * cluster.
 */
public interface MsgSend {

    void send(String identifyKey, String message);
}
