package apex.jorje.semantic.exception;

/**
 * Thrown where the code reaches a branch its callers rule out.
 */
public class UnexpectedCodePathException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public UnexpectedCodePathException(String message) {
        super(message);
    }
}
