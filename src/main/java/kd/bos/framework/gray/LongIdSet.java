/*
 * Stores ids as offsets from base, and getAll builds a new set on each call. For example, base
 * 1000 with bits 0 and 5 gives {1000, 1005}.
 */
package kd.bos.framework.gray;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of long ids held as bits at their offsets from a base id.
 */
public class LongIdSet {

    private final long base;
    private final BitSet bits;

    LongIdSet(long base, BitSet bits) {
        this.base = base;
        this.bits = bits;
    }

    public Set<Long> getAll() {
        Set<Long> all = new HashSet<>();
        bits.stream().forEach(offset -> all.add(base + offset));
        return all;
    }
}
