package apex.jorje.lsp.impl.utils;

import java.net.URI;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;

/**
 * Turns compiler locations (1-based line and column) into LSP locations (0-based).
 */
public final class Locations {
    private Locations() {
    }

    public static Location from(URI uri, apex.jorje.data.Location location) {
        return new Location(uri.toString(), Ranges.from(location));
    }

    public static final class Ranges {
        private Ranges() {
        }

        /**
         * A single-line range as long as the location's span; {@code Locations.NONE} gives 0:0.
         */
        public static Range from(apex.jorje.data.Location location) {
            final int line = Math.max(location.getLine() - 1, 0);
            final int character = Math.max(location.getColumn() - 1, 0);
            final int length = Math.max(location.getEndIndex() - location.getStartIndex(), 0);
            return new Range(new Position(line, character), new Position(line, character + length));
        }
    }
}
