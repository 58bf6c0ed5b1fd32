/*
 * Looks up a setting in the JVM properties first, then in the process environment.
 */
package kd.bos.util;

public class SystemProperties {

    /**
     * The system property, else the environment variable of that name.
     */
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        // A property set to "" still wins over the environment.
        return value != null ? value : System.getenv(key);
    }
}
