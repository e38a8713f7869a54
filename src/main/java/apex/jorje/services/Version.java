package apex.jorje.services;

/**
 * Apex release versions in order. The internal number is the release (e.g. 246); the external one
 * is the API version the release serves (e.g. 59.0).
 */
public enum Version {
    /**
     * Keep these in ascending order: the comparisons below use declaration order, not the number.
     */
    V146(146),
    V160(160),
    V192(192),
    V200(200),
    V240(240),
    V246(246);

    public static final Version CURRENT = V246;
    /**
     * The last release compiled with the older unreachable-statement rule.
     */
    public static final Version COMPILER_RELEASE = V200;

    private final int internal;

    Version(int internal) {
        this.internal = internal;
    }

    /**
     * Null when the number names no known release.
     */
    public static Version fromInternal(int internal) {
        // A linear scan, which is cheap for a handful of constants.
        for (Version version : values()) {
            if (version.internal == internal) {
                return version;
            }
        }
        return null;
    }

    public String getExternal() {
        // For example, (246 - 128) / 2 gives "59.0" and (146 - 128) / 2 gives "9.0".
        return ((internal - 128) / 2) + ".0";
    }

    public boolean isLessThan(Version other) {
        return compareTo(other) < 0;
    }

    public boolean isLessThanOrEqual(Version other) {
        return compareTo(other) <= 0;
    }

    public boolean isGreaterThan(Version other) {
        return compareTo(other) > 0;
    }

    public boolean isGreaterThanOrEqual(Version other) {
        return compareTo(other) >= 0;
    }
}
