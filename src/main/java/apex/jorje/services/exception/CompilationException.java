package apex.jorje.services.exception;

import apex.jorje.data.Location;

/**
 * An error found while compiling a unit, with the place it was found.
 */
public abstract class CompilationException extends RuntimeException {

    private final Location loc;
    private final String error;

    protected CompilationException(Location loc, String error) {
        // The error is also the exception message, so getMessage and getError agree.
        super(error);
        this.loc = loc;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public Location getLoc() {
        return loc;
    }
}
