package apex.common.base;

/**
 * Builds a value for a context, e.g. a member table for its type.
 */
@FunctionalInterface
public interface Initializer<T, C> {
    /**
     * Builds the value; memoize keeps only a non-null result.
     */
    T get(C context);
}
