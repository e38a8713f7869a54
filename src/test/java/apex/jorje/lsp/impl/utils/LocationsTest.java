/*
 * Checks that index locations with one-based line and column become zero-based LSP ranges, and
 * that the empty location maps to the document start.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.IndexLocation;

import java.net.URI;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.Position;
import org.eclipse.lsp4j.Range;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LocationsTest {

    @Test
    void fromTurnsOneBasedLineAndColumnIntoZeroBasedRangeOfTheSpanLength() {
        URI uri = URI.create("file:///project/force-app/Foo.cls");
        Location location = Locations.from(uri, new IndexLocation(40, 47, 3, 5));
        assertEquals("file:///project/force-app/Foo.cls", location.getUri());
        assertEquals(new Range(new Position(2, 4), new Position(2, 11)), location.getRange());
    }

    @Test
    void noneIsClampedToTheStartOfTheDocument() {
        assertEquals(new Range(new Position(0, 0), new Position(0, 0)),
                Locations.Ranges.from(apex.jorje.data.Locations.NONE));
    }
}
