package com.google.common.collect;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * This project's own set helpers (not part of Guava), in the package its callers import.
 */
public final class MoreSets {

    private MoreSets() {
    }

    /**
     * A set whose contains ignores case.
     */
    public static Set<String> toImmutableCaseInsensitiveSet(Set<String> values) {
        // Values that differ only in case collapse to the first one added. A null value throws
        // NullPointerException.
        Set<String> copy = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        copy.addAll(values);
        return Collections.unmodifiableSet(copy);
    }

    @SafeVarargs
    public static <E> Set<E> newLinkedHashSet(E... values) {
        Set<E> set = new LinkedHashSet<>();
        // Insertion order is kept, and duplicates after the first are dropped.
        Collections.addAll(set, values);
        return set;
    }
}
