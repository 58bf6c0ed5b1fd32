/*
 * Builds reporters that write each piece to this class's info log as its type followed by its
 * string form. Every call returns a new reporter bound to the given type.
 */
package kd.bos.govern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Governance data is stored in the log, one line per piece, under its type.
 */
public class StorageReporterFactory {

    private static final Log log = LogFactory.getLog(StorageReporterFactory.class);

    public static StorageReporter getStorageReporter(GovernDataType type) {
        return pojo -> log.info("{} {}", type, pojo);
    }
}
