/*
 * Location for callers that know only line and column; both index getters return 0, and since
 * equals is not overridden, two instances with the same position are equal only when they are the
 * same object.
 */
package apex.jorje.data;

/**
 * A location that knows only its line and column; its indices are 0.
 */
public final class PositionLocation implements Location {

    private final int line;
    private final int column;

    public PositionLocation(int line, int column) {
        this.line = line;
        this.column = column;
    }

    @Override
    public int getStartIndex() {
        return 0;
    }

    @Override
    public int getEndIndex() {
        return 0;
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
    public String toString() {
        return "(" + line + ", " + column + ")";
    }
}
