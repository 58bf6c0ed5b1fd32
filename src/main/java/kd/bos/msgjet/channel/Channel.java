/*
 * Publishing to, and subscribing on, the single channel that the cluster's nodes share.
 */
package kd.bos.msgjet.channel;

/**
 * The cluster's message channel.
 */
public interface Channel {

    void send(String message);

    /**
     * Subscribes this node and blocks while the subscription lasts.
     */
    void registerCustomer();
}
