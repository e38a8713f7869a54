/*
 * Pairs the elements of two lists by position, returning an iterable that creates a fresh iterator
 * on each call.
 */
package apex.jorje.semantic.common.iterator;

import java.util.Iterator;
import java.util.List;

/**
 * Walks two lists of the same length side by side.
 */
public final class EqualPairIterator {

    private EqualPairIterator() {
    }

    public static <L, R> Iterable<Pair<L, R>> iterable(List<L> left, List<R> right) {
        // This check runs only when assertions are enabled; otherwise hasNext stops at the end of
        // the shorter list.
        assert left.size() == right.size() : "lists differ in length";
        return () -> new Iterator<Pair<L, R>>() {
            private final Iterator<L> lefts = left.iterator();
            private final Iterator<R> rights = right.iterator();

            @Override
            public boolean hasNext() {
                return lefts.hasNext() && rights.hasNext();
            }

            @Override
            public Pair<L, R> next() {
                // Advances both lists together; once either is exhausted, next throws as the
                // underlying list iterator does.
                return new Pair<>(lefts.next(), rights.next());
            }
        };
    }
}
