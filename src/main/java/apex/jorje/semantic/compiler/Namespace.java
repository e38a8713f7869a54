/*
 * Wraps a namespace name compared ignoring case; Namespaces.create builds them, and getGlobal and
 * toString return the name as given.
 */
package apex.jorje.semantic.compiler;

import java.util.Locale;

/**
 * A namespace name; two namespaces are equal when their names are equal ignoring case.
 */
public final class Namespace {
    private final String name;

    Namespace(String name) {
        this.name = name;
    }

    public static boolean isEmptyOrNull(Namespace namespace) {
        return namespace == null || namespace.name.isEmpty();
    }

    public String getGlobal() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Namespace && name.equalsIgnoreCase(((Namespace) obj).name);
    }

    @Override
    public int hashCode() {
        // Lowercased with Locale.ROOT so that names like "System" and "SYSTEM" hash alike,
        // whatever the default locale.
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
