package apex.jorje.semantic.exception;

import apex.jorje.data.Location;
import apex.jorje.services.exception.CompilationException;

/**
 * An error found while resolving or validating a code unit.
 */
public class SemanticException extends CompilationException {
    /**
     * The location is where in the source the error is reported.
     */
    public SemanticException(Location loc, String error) {
        super(loc, error);
    }
}
