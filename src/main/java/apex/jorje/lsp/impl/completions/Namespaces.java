package apex.jorje.lsp.impl.completions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The namespaces of the standard library, one folder each under StandardApexLibrary.
 */
public final class Namespaces {
    /**
     * Exact-case names; the set is immutable, so callers cannot add to it.
     */
    public static final Set<String> NAMESPACES = ImmutableSet.of("System", "Database");

    private Namespaces() {
    }
}
