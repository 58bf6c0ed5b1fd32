/*
 * Turns Base64 text into a LongIdSet and reports bad input as IOException.
 */
package kd.bos.framework.gray;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.BitSet;

public class LongIdSetFactory {

    /**
     * Base64 of the base id (8 bytes, big-endian) followed by the bits of the offsets from it, as
     * BitSet.toByteArray writes them.
     */
    public static LongIdSet deSeriablize(String serialized) throws IOException {
        byte[] bytes;
        try {
            // Surrounding whitespace is trimmed first; null input throws NullPointerException.
            bytes = Base64.getDecoder().decode(serialized.trim());
        } catch (IllegalArgumentException e) {
            throw new IOException("not a long id set: " + serialized, e);
        }
        if (bytes.length < Long.BYTES) {
            throw new IOException("not a long id set: " + serialized);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        long base = buffer.getLong();
        // After getLong the buffer's position is 8, so BitSet.valueOf reads only the rest. A ninth
        // byte 0x21 sets bits 0 and 5, and exactly eight bytes give an empty set.
        return new LongIdSet(base, BitSet.valueOf(buffer));
    }
}
