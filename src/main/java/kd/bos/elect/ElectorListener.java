/*
 * Calls alternate, starting with notifyMaster, because Elector calls only on a change.
 */
package kd.bos.elect;

/**
 * Told when this instance becomes the master of an elector's name, and when it stops being it.
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
