/*
 * Carries the outcome of an operation as either a value or an error message; hasError looks only
 * at the message, so of(null) still counts as a success.
 */
package apex.common.base;

/**
 * Either a value or an error message.
 */
public final class Result<T> {

    private final T value;
    private final String error;

    private Result(T value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> of(T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> error(String error) {
        return new Result<>(null, error);
    }

    public T get() {
        return value;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns this, so a call can be chained straight into get().
     */
    public Result<T> throwIfError() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return this;
    }
}
