/*
 * The callback through which channel messages reach this node's receiver.
 */
package kd.bos.msgjet;

/**
 * Receives each message of the channel; registered with MsgReceiveListener.
 */
public interface MsgReceive {

    void onMessage(String message);
}
