/*
 * STAND-IN for the management-center client: its data-saving API answers from the "data" object
 * of the local file of AccountUtils.
 */
package kd.bos.dc.utils;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

public class MCApiUtil {

    /**
     * The data saved under params' "key", as text (JSON text for an object), or null when none is.
     */
    public static Object getMCAPIInfo(String api, boolean post, Object body, Map<String, Object> params) throws JsonProcessingException {
        // The real client calls the named API; this stub ignores api, post and body.
        JsonNode value = AccountUtils.read().path("data").get(String.valueOf(params.get("key")));
        if (value == null || value.isNull()) {
            return null;
        }
        return value.isTextual() ? value.asText() : AccountUtils.MAPPER.writeValueAsString(value);
    }
}
