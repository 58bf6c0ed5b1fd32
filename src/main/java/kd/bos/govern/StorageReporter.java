/*
 * Receives one piece of governance data to store.
 */
package kd.bos.govern;

public interface StorageReporter {

    void reporter(ExtensionGovernPoJo pojo);
}
