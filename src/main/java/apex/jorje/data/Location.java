package apex.jorje.data;

/**
 * A place in source text: 1-based line and column, 0-based start index and exclusive end index.
 */
public interface Location {
    int getStartIndex();

    /**
     * Exclusive, so start 4 and end 9 cover 5 characters.
     */
    int getEndIndex();

    int getLine();

    int getColumn();
}
