/*
 * Value type for two ints, fit to be a map key as in IntPairInterner.
 */
package apex.common.tuple;

/**
 * An immutable pair of ints with value equality.
 */
public final class IntPair {

    private final int first;
    private final int second;

    private IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Every call builds a new instance, so compare pairs with equals, not ==.
     */
    public static IntPair tuple(int first, int second) {
        return new IntPair(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntPair && ((IntPair) obj).first == first && ((IntPair) obj).second == second;
    }

    @Override
    public int hashCode() {
        // Order matters: (1, 2) hashes to 33 and (2, 1) to 63, while equal pairs always hash
        // alike.
        return 31 * first + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
