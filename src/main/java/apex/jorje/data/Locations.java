/*
 * Creates and combines source locations for parse-tree nodes and errors. Every location is built
 * through loc(start, end, line, column), which delegates to a swappable static Factory. By default
 * PositionFactory keeps only line and column, and useIndexFactory switches to IndexFactory, which
 * keeps all four values. Most from overloads map null input to the NONE sentinel and otherwise ask
 * the node's visitor in LocationBlocks for its location. The two-argument from and the comparison
 * helpers treat NONE as neutral.
 */
package apex.jorje.data;

import apex.common.collect.MoreIterables;
import apex.common.tuple.IntPair;
import apex.common.tuple.IntPairInterner;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.IfBlock;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.errors.LexicalError;
import apex.jorje.data.errors.SyntaxError;
import apex.jorje.data.errors.UserError;
import apex.jorje.data.soql.FieldIdentifier;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.List;

public final class Locations {

    /**
     * Sentinel for "no location". It is built directly rather than through the factory, so it
     * skips the non-negative assertions, and every check here recognizes it by reference rather
     * than by its values.
     */
    public static final Location NONE = new PositionLocation(-1, -1);
    public static final Location ANONYMOUS_BLOCK = new PositionLocation(1, 1);
    /**
     * Pair that toPair returns for NONE or null, using the same -1 values as NONE.
     */
    public static final IntPair EXTERNAL = IntPair.tuple(-1, -1);
    /**
     * Shared by every caller and replaced in place by useIndexFactory, so the switch affects every
     * location created afterwards, while locations made earlier keep their type.
     */
    private static Factory FACTORY = PositionFactory.get();

    private Locations() {
    }

    @VisibleForTesting
    public static void useIndexFactory() {
        FACTORY = IndexFactory.get();
    }

    public static Location loc(int line, int column) {
        // Passes 0 for both the start and end indexes, so a location made this way carries only a
        // line and a column.
        return loc(0, 0, line, column);
    }

    public static Location index(int index, int length) {
        return loc(index, index + length, 1, index + 1);
    }

    public static Location from(Location left, Location right) {
        // NONE on either side returns the other side unchanged, so NONE joined with anything
        // yields that thing, and two NONEs yield NONE.
        if (left == NONE) {
            return right;
        }
        if (right == NONE) {
            return left;
        }
        final int line = left.getLine();
        final int column = left.getColumn();
        final int startIndex = left.getStartIndex();
        final int endIndex = right.getEndIndex();
        return loc(startIndex, endIndex, line, column);
    }

    public static Location loc(int start, int end, int line, int column) {
        return FACTORY.loc(start, end, line, column);
    }

    public static Location from(Stmnt stmnt) {
        return stmnt == null ? NONE : stmnt.match(LocationBlocks.STATEMENT_LOC);
    }

    static Location from(IfBlock ifBlock) {
        return ifBlock == null ? NONE : ifBlock.loc;
    }

    public static Location from(Expr expr) {
        return expr == null ? NONE : expr.match(LocationBlocks.EXPRESSION_LOC);
    }

    public static Location from(TypeRef typeRef) {
        return typeRef == null ? NONE : typeRef.accept(LocationBlocks.TYPE_REF_LOC);
    }

    public static Location from(CompilationUnit unit) {
        return unit == null ? NONE : unit.match(LocationBlocks.COMPILATION_UNIT_LOC);
    }

    public static Location from(Identifier id) {
        return id == null ? NONE : id.getLoc();
    }

    /**
     * We consider the location of the first identifier and last
     * identifier to represent the location for the full list
     * @return the location of the specified identifiers
     */
    public static Location from(List<Identifier> ids) {
        // For an empty list both ends are null, each maps to NONE, and the join returns NONE. A
        // one-element list joins that identifier with itself.
        return ids == null ? NONE : from(
                from(MoreIterables.getFirst(ids, null)),
                from(Iterables.getLast(ids, null)));
    }

    public static Location from(LexicalError error) {
        return error.match(LocationBlocks.LEXICAL_ERROR_LOC);
    }

    public static Location from(SyntaxError error) {
        return error.match(LocationBlocks.SYNTAX_ERROR_LOC);
    }

    public static Location from(AnnotationValue value) {
        return value == null ? NONE : value.match(LocationBlocks.ANNOTATION_VALUE_LOC);
    }

    public static Location from(FieldIdentifier fieldIdentifier) {
        return fieldIdentifier == null ? NONE : from(fieldIdentifier.field);
    }

    public static boolean lessThanOrEqual(Location left, Location right) {
        // A NONE on either side counts as ordered against anything, in both directions.
        if (left == NONE || right == NONE) {
            return true;
        }
        // Only line and column are compared, never indexes. The last clause admits equal
        // positions, so (3,5) against (3,5) is true here but false in lessThan.
        return left.getLine() < right.getLine() ||
                (left.getLine() == right.getLine() && left.getColumn() < right.getColumn()) ||
                (left.getLine() == right.getLine() && left.getColumn() == right.getColumn());
    }

    public static boolean lessThan(Location left, Location right) {
        if (left == NONE || right == NONE) {
            return true;
        }
        return left.getLine() < right.getLine() ||
                (left.getLine() == right.getLine() && left.getColumn() < right.getColumn());
    }

    public static Location from(UserError error) {
        return error.match(LocationBlocks.USER_ERROR_LOC);
    }

    public static boolean isReal(Location location) {
        return location != NONE;
    }

    public static IntPair toPair(Location location) {
        // Any other location becomes a new pair of its line and column, leaving out its start and
        // end indexes.
        return location == NONE || location == null ? EXTERNAL : IntPair.tuple(location.getLine(), location.getColumn());
    }

    public static Location from(WhenCase whenCase) {
        return whenCase == null ? NONE : whenCase.match(LocationBlocks.WHEN_CASE_LOC);
    }

    private interface Factory {
        Location loc(int start, int end, int line, int column);
    }

    private static final class PositionFactory implements Factory {
        private static final IntPairInterner<Location> INTERNER = new IntPairInterner<>(PositionLocation::new);
        private static final PositionFactory INSTANCE = new PositionFactory();

        private static PositionFactory get() {
            return INSTANCE;
        }

        @Override
        public Location loc(int start, int end, int line, int column) {
            // These checks run only when the JVM has assertions enabled; otherwise negative values
            // pass through.
            assert start > -1 : "negative start index provided";
            assert end > -1 : "negative end index provided";
            assert line > -1 : "negative line provided";
            assert column > -1 : "negative column provided";
            // The start and end indexes are dropped here, and only line and column reach the
            // interner.
            return INTERNER.intern(line, column);
        }
    }

    private static final class IndexFactory implements Factory {
        private static final IndexFactory INSTANCE = new IndexFactory();

        private static IndexFactory get() {
            return INSTANCE;
        }

        @Override
        public Location loc(int start, int end, int line, int column) {
            assert start > -1 : "negative start index provided";
            assert end > -1 : "negative end index provided";
            assert line > -1 : "negative line provided";
            assert column > -1 : "negative column provided";
            // Keeps all four values, unlike PositionFactory, so locations made here keep their
            // start and end indexes.
            return new IndexLocation(start, end, line, column);
        }
    }
}
