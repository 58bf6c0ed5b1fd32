/*
 * Encrypts with AES-128, whose key is the first 16 bytes of the SHA-256 of the "bos.encrypt.key"
 * property. encode adds the prefix and Base64, and decode reverses both.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible, deterministic encryption of stored values (session ids, CSRF tokens, passwords):
 * "{aes}" and the Base64 of the AES encryption under the key made from the system property
 * "bos.encrypt.key". The same text always gives the same code, so rows can be looked up by it.
 */
public class Encrypters {

    private static final String PREFIX = "{aes}";

    /**
     * ECB with no IV is what makes equal texts give equal codes. Three bytes of text pad to one
     * 16-byte block, so encode("abc") gives "{aes}" and 24 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
            return PREFIX + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text that encode gave this code for; text that encode did not make comes back unchanged.
     */
    public static String decode(String code) {
        if (code == null || !code.startsWith(PREFIX)) {
            return code;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(code.substring(PREFIX.length()));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return code;
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        // The property is read on every call, so the key follows it at run time. When it is unset,
        // the property's own name is the key text, so all nodes must share one setting to read
        // each other's codes.
        String key = System.getProperty("bos.encrypt.key", "bos.encrypt.key");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
