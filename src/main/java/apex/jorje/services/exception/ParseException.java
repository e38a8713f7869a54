package apex.jorje.services.exception;

import apex.jorje.data.Location;

/**
 * A lexical, syntax or user error found by the parser.
 */
public class ParseException extends CompilationException {

    /**
     * Unchecked, as a RuntimeException, so callers need not declare it.
     */
    public ParseException(Location loc, String error) {
        super(loc, error);
    }
}
