package apex.jorje.semantic.exception;

import apex.jorje.data.Location;

/**
 * A semantic error caused by another type that failed to compile.
 */
public class DependentTypeException extends SemanticException {
    /**
     * Keeps the location and message exactly as SemanticException does.
     */
    public DependentTypeException(Location loc, String error) {
        super(loc, error);
    }
}
