/*
 * Reads the call stack to tell platform code from customer code. getCallerClassUntilNot walks past
 * the given classes to find the real caller and reports its depth. getCallerMethodName turns that
 * depth into a method name, and isCustomerClass classifies a class by its package prefix.
 */
package kd.bos.security;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Who is calling: the checks by which the platform keeps customer code from its internals.
 */
public class KDReflection {

    /**
     * RETAIN_CLASS_REFERENCE is needed so frames can hand back their declaring Class and not only
     * its name.
     */
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private static final String[] PLATFORM_PACKAGES = {"kd.bos.", "kd.sdk.", "java.", "javax.", "jdk.", "sun."};

    /**
     * The property "bos.security.enable".
     */
    public static boolean isEnableSecurity() {
        return Boolean.getBoolean("bos.security.enable");
    }

    /**
     * The first frame of the asking method's callers whose class is none of the given ones.
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>[] classes) {
        List<Class<?>> skip = Arrays.asList(classes);
        // skip(1) drops this method's own frame, so index 0 is the method that called
        // getCallerClassUntilNot. The whole remaining stack is collected on each call.
        List<Class<?>> frames = WALKER.walk(s -> s.skip(1).map(StackWalker.StackFrame::getDeclaringClass).collect(Collectors.toList()));
        for (int i = 0; i < frames.size(); i++) {
            if (!skip.contains(frames.get(i))) {
                return new KDCallerInfo(frames.get(i), i);
            }
        }
        // When every frame belongs to a skipped class, the outermost frame is returned.
        return new KDCallerInfo(frames.get(frames.size() - 1), frames.size() - 1);
    }

    public static boolean isCustomerClass(Class<?> clazz) {
        String name = clazz.getName();
        for (String pkg : PLATFORM_PACKAGES) {
            // The prefixes include the trailing dot, so kd.bosx.Foo counts as customer code while
            // kd.bos.Foo does not.
            if (name.startsWith(pkg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The method name of the frame at that depth, counted as getCallerClassUntilNot counts.
     */
    public static String getCallerMethodName(int depth) {
        // The skip is one frame for this method plus depth, so a depth from getCallerClassUntilNot
        // names the same frame only when both are called from the same method. A depth past the
        // end of the stack gives an empty string.
        return WALKER.walk(s -> s.skip(1 + depth).findFirst().map(StackWalker.StackFrame::getMethodName).orElse(""));
    }

    public static RuntimeException securityException(String msg) {
        return new SecurityException(msg);
    }
}
