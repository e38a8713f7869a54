package apex.jorje.semantic.common.iterator;

import java.util.BitSet;
import java.util.Iterator;

/**
 * The indexes of the set bits, lowest first.
 */
public final class BitSetIterator implements Iterable<Integer> {
    private final BitSet bits;

    public BitSetIterator(BitSet bits) {
        this.bits = bits;
    }

    @Override
    public Iterator<Integer> iterator() {
        // Each call starts a fresh iterator, so the set bits can be walked more than once.
        return bits.stream().iterator();
    }
}
