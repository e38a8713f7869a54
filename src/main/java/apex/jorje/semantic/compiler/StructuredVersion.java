/*
 * Holds a package version as major and minor numbers; toString joins them with a dot, so (1, 2)
 * gives "1.2".
 */
package apex.jorje.semantic.compiler;

/**
 * A package version such as 1.2.
 */
public final class StructuredVersion {
    private final int major;
    private final int minor;

    public StructuredVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
