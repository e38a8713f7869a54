/*
 * Pairs a name's text with where it appears; equality needs both to match, while toString gives
 * only the text.
 */
package apex.jorje.data;

import java.util.Objects;

/**
 * A name as written in the source, with its location.
 */
public final class Identifier implements Locatable {

    private final Location loc;
    private final String value;

    /**
     * Package-private, so code outside this package builds instances through
     * Identifiers.newIdentifier.
     */
    Identifier(Location loc, String value) {
        this.loc = loc;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public boolean equals(Object obj) {
        // Two identifiers with the same text at different locations are not equal.
        return obj instanceof Identifier && Objects.equals(value, ((Identifier) obj).value)
                && Objects.equals(loc, ((Identifier) obj).loc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, loc);
    }

    @Override
    public String toString() {
        return value;
    }
}
