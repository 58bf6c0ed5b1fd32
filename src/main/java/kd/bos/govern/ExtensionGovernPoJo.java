package kd.bos.govern;

/**
 * A piece of governance data, handed to the StorageReporter of its GovernDataType.
 */
public interface ExtensionGovernPoJo {
}
