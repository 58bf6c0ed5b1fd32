/*
 * Wraps LogFactory logging so that any Throwable from getting or using a logger is swallowed;
 * DiskCacheUtils relies on this inside its timer task.
 */
package kd.bos.util;

import kd.bos.logging.LogFactory;

/**
 * Logging that never throws, for code that must go on whatever the logger does.
 */
public class SafeLogUtils {

    public static void info(Class<?> clazz, String msg) {
        try {
            LogFactory.getLog(clazz).info(msg);
        } catch (Throwable e) {
            DisCardUtil.discard();
        }
    }

    public static void warn(Class<?> clazz, String msg, Throwable t) {
        try {
            LogFactory.getLog(clazz).warn(msg, t);
        } catch (Throwable e) {
            DisCardUtil.discard();
        }
    }

    public static void error(Class<?> clazz, String msg, Throwable t) {
        try {
            LogFactory.getLog(clazz).error(msg, t);
        } catch (Throwable e) {
            DisCardUtil.discard();
        }
    }
}
