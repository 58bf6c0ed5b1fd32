/*
 * A named node component that is started, stopped and queried for its state.
 */
package kd.bos.framework.lifecycle;

/**
 * A service of the node, started and stopped with it.
 */
public interface Service {

    String getName();

    void start();

    void stop();

    boolean isStarted();
}
