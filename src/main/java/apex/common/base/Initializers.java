package apex.common.base;

public final class Initializers {

    private Initializers() {
    }

    /**
     * Runs the initializer once, on the first call, and returns that value from then on.
     */
    public static <T, C> Initializer<T, C> memoize(Initializer<T, C> initializer) {
        return new Initializer<T, C>() {
            // Volatile so a value stored under the lock is seen fully built by threads that read
            // it without the lock.
            private volatile T value;

            @Override
            public T get(C context) {
                T result = value;
                if (result == null) {
                    synchronized (this) {
                        // Read again under the lock, because another thread may have built the
                        // value in the meantime.
                        result = value;
                        if (result == null) {
                            // Only the first context is used; later contexts are ignored. A null
                            // result is not kept, so the next call builds again.
                            value = result = initializer.get(context);
                        }
                    }
                }
                return result;
            }
        };
    }
}
