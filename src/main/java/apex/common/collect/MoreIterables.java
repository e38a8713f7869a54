/*
 * Static helpers for reading the first or only element of an iterable and for testing its
 * elements, partly handing off to Guava's Iterables.
 */
package apex.common.collect;

import com.google.common.collect.Iterables;

import java.util.function.Predicate;

public final class MoreIterables {

    private MoreIterables() {
    }

    public static <T> T getFirst(Iterable<? extends T> iterable, T defaultValue) {
        return Iterables.getFirst(iterable, defaultValue);
    }

    /**
     * Unlike the two-argument form, an empty iterable makes next() throw NoSuchElementException.
     */
    public static <T> T getFirst(Iterable<T> iterable) {
        return iterable.iterator().next();
    }

    public static <T> T getOnlyElement(Iterable<T> iterable) {
        return Iterables.getOnlyElement(iterable);
    }

    /**
     * Stops at the first match; an empty iterable gives false.
     */
    public static <T> boolean ensureAny(Iterable<T> iterable, Predicate<? super T> predicate) {
        for (T item : iterable) {
            if (predicate.test(item)) {
                return true;
            }
        }
        return false;
    }
}
