/*
 * Reads JVM system properties with a per-tenant override, and getBooleanExt builds a boolean
 * reading on getProptyByTenant.
 */
package kd.bos.session;

/**
 * Tenant properties: the system property "tenantId.key" when set, else the plain "key".
 */
public class SystemPropertyUtils {

    public static String getProptyByTenant(String key, String tenantId) {
        // A null tenant skips the override lookup; with tenant "t1" and key "k" it tries "t1.k"
        // before "k".
        String value = tenantId == null ? null : System.getProperty(tenantId + "." + key);
        return value != null ? value : System.getProperty(key);
    }

    public static Boolean getBooleanExt(String tenantId, String key, Boolean defaultValue) {
        String value = getProptyByTenant(key, tenantId);
        // Trimmed text goes to Boolean.valueOf, so " TRUE " is true and "yes" is false, while a
        // missing or blank value falls back to the default.
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.valueOf(value.trim());
    }
}
