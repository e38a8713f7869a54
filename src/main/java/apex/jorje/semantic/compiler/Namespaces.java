package apex.jorje.semantic.compiler;

import com.google.common.base.Strings;

public final class Namespaces {
    public static final Namespace EMPTY = new Namespace("");
    public static final Namespace SYSTEM = new Namespace("System");

    private Namespaces() {
    }

    /**
     * A null or empty name gives EMPTY; "system" in any case gives SYSTEM.
     */
    public static Namespace create(String name) {
        if (Strings.isNullOrEmpty(name)) {
            return EMPTY;
        }
        // Any casing of system returns the shared SYSTEM instance, so create("SYSTEM").getGlobal()
        // gives "System", not "SYSTEM".
        return SYSTEM.getGlobal().equalsIgnoreCase(name) ? SYSTEM : new Namespace(name);
    }
}
