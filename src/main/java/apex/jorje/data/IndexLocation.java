/*
 * Location that carries both character indices and line and column; equals and hashCode use the
 * same four fields, so equal instances always hash alike.
 */
package apex.jorje.data;

import java.util.Objects;

/**
 * A location with its start and end indices; equal when all four values are.
 */
public final class IndexLocation implements Location {

    private final int startIndex;
    private final int endIndex;
    private final int line;
    private final int column;

    public IndexLocation(int startIndex, int endIndex, int line, int column) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.line = line;
        this.column = column;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @Override
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public int getLine() {
        return line;
    }

    @Override
    public int getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IndexLocation)) {
            return false;
        }
        IndexLocation other = (IndexLocation) obj;
        // Only another IndexLocation can be equal, so a PositionLocation with the same line and
        // column never equals one.
        return startIndex == other.startIndex && endIndex == other.endIndex && line == other.line
                && column == other.column;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startIndex, endIndex, line, column);
    }

    @Override
    public String toString() {
        return "(" + line + ", " + column + ", " + startIndex + ", " + endIndex + ")";
    }
}
