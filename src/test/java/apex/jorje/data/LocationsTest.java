/*
 * Checks the Locations helpers: the two location factories, spanning from one location to another,
 * and ordering with the NONE sentinel. The first test reads the position factory before it
 * switches to the index factory. Each later test makes the switch itself, so it gets the same
 * factory whichever test ran before it.
 */
package apex.jorje.data;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The position factory is checked first: switching to the index factory cannot be undone.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocationsTest {

    @Test
    @Order(1)
    void positionFactoryInternsAndIndexFactoryKeepsOffsets() {
        Location position = Locations.loc(4, 9, 2, 3);
        // A call that differs only in its first two arguments returns the very same object, and
        // the start index reads 0, so this factory keeps only line and column.
        assertSame(position, Locations.loc(7, 12, 2, 3));
        assertEquals(0, position.getStartIndex());

        Locations.useIndexFactory();
        Location index = Locations.index(4, 3);
        assertEquals(List.of(4, 7, 1, 5),
                List.of(index.getStartIndex(), index.getEndIndex(), index.getLine(), index.getColumn()));
        // Index locations are not interned: a second call gives a distinct object that is still
        // equal.
        assertNotSame(index, Locations.index(4, 3));
        assertEquals(index, Locations.index(4, 3));
    }

    @Test
    void fromSpansBothSidesAndSkipsNone() {
        Locations.useIndexFactory();
        Location left = Locations.loc(10, 15, 2, 4);
        Location right = Locations.loc(20, 26, 3, 1);
        // The span takes its start, line and column from left and its end from right: (10, 15, 2,
        // 4) and (20, 26, 3, 1) give (10, 26, 2, 4).
        Location span = Locations.from(left, right);
        assertEquals(List.of(10, 26, 2, 4),
                List.of(span.getStartIndex(), span.getEndIndex(), span.getLine(), span.getColumn()));
        // When either side is NONE, from returns the other argument itself, not a copy.
        assertSame(right, Locations.from(Locations.NONE, right));
        assertSame(left, Locations.from(left, Locations.NONE));

        Identifier a = Identifiers.newIdentifier(left, "a");
        Identifier b = Identifiers.newIdentifier(right, "b");
        // The list form must give the same span as from(left, right) over the identifiers'
        // locations, and an empty list must give NONE itself.
        assertEquals(span, Locations.from(List.of(a, b)));
        assertSame(Locations.NONE, Locations.from(List.<Identifier>of()));
    }

    @Test
    void orderingTreatsNoneAsAlwaysTrue() {
        Location early = Locations.loc(1, 2);
        Location late = Locations.loc(1, 5);
        assertTrue(Locations.lessThan(early, late));
        assertTrue(!Locations.lessThan(late, early) && !Locations.lessThan(early, early));
        assertTrue(Locations.lessThanOrEqual(early, early));
        // A real location compares as less than NONE, and NONE maps to the EXTERNAL pair.
        assertTrue(Locations.lessThan(late, Locations.NONE));
        assertEquals(Locations.EXTERNAL, Locations.toPair(Locations.NONE));
        assertTrue(!Locations.isReal(Locations.NONE) && Locations.isReal(early));
    }
}
