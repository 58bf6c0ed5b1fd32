package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

/**
 * Small string helpers: emptiness and number checks, random alphanumeric words, and reading a
 * stream into a string.
 */
public class StringUtils {

    private static final char[] WORD_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank but not as empty: "  " is blank, yet isEmpty("  ")
        // is false.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Digits only, at least one.
     */
    public static boolean isNumeric(String s) {
        // e.g. "007" is true, while "-7" and "" are false.
        return s != null && s.matches("[0-9]+");
    }

    /**
     * A whole number, with an optional sign.
     */
    public static boolean isNumericString(String s) {
        // e.g. "+12" and "-7" are true, while "1.5" and "-" are false; there is no length limit,
        // so a match may not fit in a long.
        return s != null && s.matches("[-+]?[0-9]+");
    }

    /**
     * Random letters and digits.
     */
    public static String randomWord(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom picks each of the 62 characters with equal chance; a length of 0 gives
            // "".
            sb.append(WORD_CHARS[RANDOM.nextInt(WORD_CHARS.length)]);
        }
        return sb.toString();
    }

    public static String fromInputStream(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // The caller keeps and must close the stream; an unknown charset name throws
        // UnsupportedEncodingException.
        return out.toString(charset);
    }
}
