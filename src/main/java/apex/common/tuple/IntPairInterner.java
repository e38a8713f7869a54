package apex.common.tuple;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one shared instance per pair of ints; thread-safe.
 */
public final class IntPairInterner<T> {

    /**
     * Creates the value for a pair the first time it is seen.
     */
    @FunctionalInterface
    public interface Factory<T> {
        T create(int first, int second);
    }

    private final ConcurrentMap<IntPair, T> values = new ConcurrentHashMap<>();
    private final Factory<T> factory;

    public IntPairInterner(Factory<T> factory) {
        this.factory = factory;
    }

    public T intern(int first, int second) {
        // computeIfAbsent runs the factory at most once per pair, so every caller gets the same
        // instance. A null from the factory stores nothing. The factory must not intern into this
        // same map.
        return values.computeIfAbsent(IntPair.tuple(first, second), pair -> factory.create(first, second));
    }
}
