package kd.bos.msgjet.websocket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Checks OriginUtil.isOriginAllowed against comma-separated allow lists. Entries and the origin
 * are trimmed and compared ignoring case. A star allows anything, even a null origin. An empty
 * origin, or a blank list, allows nothing.
 */
class OriginUtilTest {

    @Test
    void listStarAndBlank() {
        assertTrue(OriginUtil.isOriginAllowed(" http://a.com ", "http://b.com, HTTP://A.COM"));
        assertFalse(OriginUtil.isOriginAllowed("http://c.com", "http://b.com,http://a.com"));
        assertTrue(OriginUtil.isOriginAllowed(null, "http://b.com,*"));
        assertFalse(OriginUtil.isOriginAllowed("", "http://b.com"));
        assertFalse(OriginUtil.isOriginAllowed("http://a.com", " "));
    }
}
