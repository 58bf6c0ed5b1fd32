/*
 * Parses JSON text into Java objects with two shared Jackson ObjectMapper instances. One fails on
 * properties the class lacks, and the other passes over them. Once configured, an ObjectMapper may
 * be shared across threads.
 */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectMapper LENIENT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * @param ignoreUnknown whether properties that the class does not have are passed over
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        // A malformed document or a type mismatch comes out as an IOException from readValue.
        return (ignoreUnknown ? LENIENT_MAPPER : MAPPER).readValue(json, clazz);
    }

    /**
     * For a parametrised type, e.g. a map of String to ConcurrentHashMap.
     */
    public static Object cast(String json, Class<?> clazz, Class<?>[] typeArgs) throws IOException {
        // Always uses the strict mapper; e.g. Map.class with {String.class, Integer.class} reads
        // {"a":1} as a map from "a" to 1.
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(clazz, typeArgs));
    }
}
