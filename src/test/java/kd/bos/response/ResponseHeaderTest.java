/*
 * Checks the ResponseHeader bound to the current thread. put escapes HTML characters, adds a name
 * prefix and skips null values. error records a status and an error code that is escaped,
 * URL-encoded and shortened. A header fetched on another thread starts empty.
 */
package kd.bos.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

class ResponseHeaderTest {

    @Test
    void headersOfTheCurrentThread() throws Exception {
        ResponseHeader header = ResponseHeader.get();
        // For example, "a<b>" is stored as "a&lt;b&gt;" under the prefixed name.
        header.put("Trace", "a<b>");
        header.put("Skipped", null);
        header.error(new KDException(new ErrorCode("bos.e1", "bad \"/%s\" & " + "x".repeat(300)), "path"));

        Map<String, String> headers = header.getHeaders();
        // There are three headers: the trace, the status and the error code. The null value added
        // none.
        assertEquals(3, headers.size());
        assertEquals("a&lt;b&gt;", headers.get("Cosmic-Trace"));
        assertEquals("0", headers.get("Cosmic-Status"));
        String error = URLDecoder.decode(headers.get("Cosmic-ErrorCode"), StandardCharsets.UTF_8);
        // The message keeps %s as written, with no argument put into it. Quote, slash and
        // ampersand are escaped.
        assertTrue(error.startsWith("bos.e1 : bad &quot;&#x2f;%s&quot; &amp; xxx"), error);
        // The 300 x's are cut: the decoded value is 203 characters long and ends with three dots.
        assertEquals(203, error.length());
        assertTrue(error.endsWith("x..."));

        CompletableFuture<Boolean> other = new CompletableFuture<>();
        // ResponseHeader.get() on a fresh thread returns an empty header, while this thread's
        // header still holds its values.
        new Thread(() -> other.complete(ResponseHeader.get().isEmpty())).start();
        assertTrue(other.get());
        assertFalse(header.isEmpty());
    }
}
