/*
 * Each code's pattern is "%s", so KDException's message is the first argument's text, and extra
 * arguments are ignored.
 */
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    public static final ErrorCode bOS = new ErrorCode("bos.bOS", "%s");

    public static final ErrorCode cannotLoadBeanClass = new ErrorCode("bos.cannotLoadBeanClass", "%s");

    public static final ErrorCode resourceThreadPoolConfiguration = new ErrorCode("bos.resourceThreadPoolConfiguration", "%s");
}
