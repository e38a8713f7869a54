package apex.jorje.semantic.compiler.sfdc;

/**
 * An organisation permission that guards an annotation property or value.
 */
public final class PlaceholderOrgPerm {
    private final String name;

    public PlaceholderOrgPerm(String name) {
        this.name = name;
    }

    /**
     * Returns the name unchanged, null included.
     */
    @Override
    public String toString() {
        return name;
    }
}
