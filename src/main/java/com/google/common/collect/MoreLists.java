package com.google.common.collect;

import java.util.List;

/**
 * This project's own list helpers (not part of Guava), in the package its callers import.
 */
public final class MoreLists {

    private MoreLists() {
    }

    @SafeVarargs
    public static <T> List<T> asImmutableList(T... values) {
        // Guava's copyOf throws NullPointerException on a null element.
        return ImmutableList.copyOf(values);
    }

    /**
     * A new list with every element but the last.
     */
    public static <T> List<T> removeLast(List<T> list) {
        // An empty list throws IndexOutOfBoundsException, because subList gets -1. A one-element
        // list gives an empty list.
        return ImmutableList.copyOf(list.subList(0, list.size() - 1));
    }
}
