/*
 * Unchecked wrapper; SqlExecutor passes the failed statement's text as the message and the
 * SQLException as the cause.
 */
package kd.bos.cache.database;

/**
 * A failed statement of the database cache.
 */
public class DbSessionableCacheException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DbSessionableCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
