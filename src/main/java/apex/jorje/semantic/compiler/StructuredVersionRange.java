package apex.jorje.semantic.compiler;

/**
 * The first and last package version in which a member is exported.
 */
public final class StructuredVersionRange {
    private final StructuredVersion first;
    private final StructuredVersion last;

    public StructuredVersionRange(StructuredVersion first, StructuredVersion last) {
        this.first = first;
        this.last = last;
    }

    @Override
    public String toString() {
        // A range from 1.0 to 2.3 prints as 1.0-2.3, with no spaces around the dash.
        return first + "-" + last;
    }
}
