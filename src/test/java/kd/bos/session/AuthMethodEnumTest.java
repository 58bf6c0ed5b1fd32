/*
 * Checks that AuthMethodEnum.getAuthMethod maps code "4" to AUTH_CODE_API and returns null for an
 * unknown code and for null.
 */
package kd.bos.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AuthMethodEnumTest {

    @Test
    void knownUnknownAndNullCodes() {
        assertEquals(AuthMethodEnum.AUTH_CODE_API, AuthMethodEnum.getAuthMethod("4"));
        assertNull(AuthMethodEnum.getAuthMethod("9"));
        assertNull(AuthMethodEnum.getAuthMethod(null));
    }
}
