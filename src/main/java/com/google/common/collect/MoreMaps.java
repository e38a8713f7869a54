package com.google.common.collect;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * This project's own map helpers (not part of Guava), in the package its callers import.
 */
public final class MoreMaps {

    private MoreMaps() {
    }

    /**
     * Null gives the empty map.
     */
    public static <K, V> Map<K, V> toEmptyMap(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }

    public static <K, V> Map<K, V> toImmutableMap(Map<K, V> map) {
        // Guava's copyOf throws NullPointerException on null keys or values.
        return ImmutableMap.copyOf(map);
    }

    public static <V> Map<String, V> newCaseInsensitiveMap() {
        // Keys that differ only in case count as one key. A later put replaces the value but keeps
        // the spelling of the first key.
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    public static <V> Map<String, V> toImmutableCaseInsensitiveMap(Map<String, V> map) {
        Map<String, V> copy = newCaseInsensitiveMap();
        // When source keys differ only in case, the value that comes last in the source's
        // iteration order is kept.
        copy.putAll(map);
        return Collections.unmodifiableMap(copy);
    }
}
