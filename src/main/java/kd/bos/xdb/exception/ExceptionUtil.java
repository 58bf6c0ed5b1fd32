/*
 * Turns any exception into an unchecked one: a RuntimeException is returned as is, and a checked
 * one becomes the cause of a new RuntimeException.
 */
package kd.bos.xdb.exception;

public class ExceptionUtil {

    public static RuntimeException wrap(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
}
