/*
 * Counts UTF-8 bytes char by char without building a byte array; the text must not be null.
 */
package kd.bos.cache.redis;

public class Utf8ByteCounter {

    /**
     * The length of the text in UTF-8 bytes, counted without encoding it.
     */
    public static long calculateUtf8ByteSize(String text) {
        long size = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                size += 1;
            } else if (c < 0x800) {
                size += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                size += 4;
                i++;
            } else {
                size += 3;
            }
        }
        return size;
    }
}
