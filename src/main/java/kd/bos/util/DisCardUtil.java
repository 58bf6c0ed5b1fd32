/*
 * Provides one no-op method that catch blocks call, as SafeLogUtils does, to show that an
 * exception is ignored.
 */
package kd.bos.util;

/**
 * Marks a value or an exception that is dropped on purpose.
 */
public class DisCardUtil {

    public static void discard() {
    }
}
