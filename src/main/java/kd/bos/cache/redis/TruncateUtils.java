/*
 * Shortens values for logs; null passes through unchanged.
 */
package kd.bos.cache.redis;

/**
 * Shortens a value for the log.
 */
public class TruncateUtils {

    private static final int MAX_LENGTH = 256;

    public static String truncateValue(String value) {
        if (value == null || value.length() <= MAX_LENGTH) {
            return value;
        }
        // A 300-character value gives its first 256 characters and "...(300 chars)".
        return value.substring(0, MAX_LENGTH) + "...(" + value.length() + " chars)";
    }
}
