/*
 * Both constructors end in format, which falls back to the raw pattern when String.format rejects
 * the args.
 */
package kd.bos.exception;

import java.util.IllegalFormatException;

/**
 * An error with its code. The message is the code's message formatted with the args; a Throwable
 * given as the last arg is also the cause.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        // The trailing Throwable also stays in args, so it can fill a %s: systemError with only an
        // exception e gives e.toString() as the message and e as the cause.
        this(lastThrowable(args), errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, cause, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private static String format(ErrorCode errorCode, Throwable cause, Object[] args) {
        String message = errorCode.getMessage();
        // The cause stands in for the args only when none were given, as with the second
        // constructor called without args.
        Object[] values = (args == null || args.length == 0) && cause != null ? new Object[]{cause} : args;
        try {
            return String.format(message, values);
        } catch (IllegalFormatException e) {
            // A missing argument, as with systemError given no args and no cause, leaves the
            // message "%s".
            return message;
        }
    }
}
