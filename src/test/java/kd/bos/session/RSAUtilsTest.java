/*
 * Checks RSAUtils with pairs from both generator methods. Keys must survive a Base64 round trip.
 * Data encrypted with either key of a pair must decrypt with the other through every entry point.
 * Every method given a null key must fail with the bos.EncryptException error code rather than
 * some other exception. TEXT is the one plaintext used for all round trips.
 */
package kd.bos.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDException;

class RSAUtilsTest {

    private static final byte[] TEXT = "secret text".getBytes(StandardCharsets.UTF_8);

    @Test
    void keysRoundTrip() {
        for (KeyPair pair : new KeyPair[]{RSAUtils.generateKeyPair(), RSAUtils.generateKeyPair2048()}) {
            // Both generators produce a 2048-bit modulus, generateKeyPair as well as
            // generateKeyPair2048.
            assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
            String base64 = RSAUtils.generateBase64PublicKey(pair);
            assertEquals(pair.getPublic(), RSAUtils.getPublicKeyBase64(base64));
            // generateBase64Key applied to the public key's encoding gives the same text as
            // generateBase64PublicKey, so both encode the same bytes.
            assertEquals(base64, RSAUtils.generateBase64Key(pair.getPublic().getEncoded()));
            assertEquals(pair.getPrivate(), RSAUtils.getPrivateKeyBase64(RSAUtils.generateBase64Key(pair.getPrivate().getEncoded())));

            byte[] byPublic = RSAUtils.encryptByPublickKey(pair, TEXT);
            // decryptBase64 takes the ciphertext as Base64 text and returns the plaintext as a
            // String.
            assertEquals("secret text", RSAUtils.decryptBase64(Base64.getEncoder().encodeToString(byPublic), pair));
            assertArrayEquals(TEXT, RSAUtils.decryptByKey(pair.getPrivate(), byPublic));
            // The opposite direction works too: data encrypted with the private key decrypts with
            // the public one.
            assertArrayEquals(TEXT, RSAUtils.decryptByKey(pair.getPublic(), RSAUtils.encryptByPrivateKey(pair, TEXT)));
            assertArrayEquals(TEXT, RSAUtils.decryptByKey(pair.getPublic(), RSAUtils.encryptByKey(pair.getPrivate(), TEXT)));
            assertArrayEquals(TEXT, RSAUtils.decryptByKey(pair.getPublic(),
                    RSAUtils.encryptByprivateKey(pair.getPrivate().getEncoded(), TEXT)));
        }
    }

    @Test
    void nullKeysAreEncryptExceptions() {
        // Each call runs separately, so one method that throws something else fails the assertion
        // for that call alone.
        Executable[] calls = {
            () -> RSAUtils.generateBase64PublicKey(null),
            () -> RSAUtils.generateBase64Key(null),
            () -> RSAUtils.encryptByPublickKey(null, TEXT),
            () -> RSAUtils.encryptByPrivateKey(null, TEXT),
            () -> RSAUtils.encryptByKey(null, TEXT),
            () -> RSAUtils.encryptByprivateKey(null, TEXT),
            () -> RSAUtils.decryptByKey(null, TEXT),
            () -> RSAUtils.getPublicKey((String) null),
            () -> RSAUtils.getPublicKeyBase64(null),
            () -> RSAUtils.getPrivateKey((String) null),
            () -> RSAUtils.getPrivateKeyBase64(null),
        };
        for (Executable call : calls) {
            assertEquals("bos.EncryptException", assertThrows(KDException.class, call).getErrorCode().getCode());
        }
    }
}
