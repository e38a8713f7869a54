package apex.jorje.services.exception;

import apex.jorje.data.Location;

/**
 * A fault of the compiler itself, recorded against the unit it was compiling.
 */
public class InternalException extends CompilationException {

    /**
     * Unchecked, as a RuntimeException, so callers need not declare it.
     */
    public InternalException(Location loc, String error) {
        super(loc, error);
    }
}
