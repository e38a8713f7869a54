package apex.jorje.semantic.compiler;

/**
 * How validation treats errors.
 */
public final class ValidationSettings {
    /**
     * Instances come only from the builder's build method.
     */
    private ValidationSettings() {
    }

    /**
     * Each call returns a fresh builder, so settings from separate builders never share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * What validation does after an error.
     */
    public enum ValidationBehavior {
        /**
         * Go on and report every error: the node in error and what depends on it are skipped.
         */
        COLLECT_MULTIPLE_ERRORS
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder setValidationBehavior(ValidationBehavior validationBehavior) {
            return this;
        }

        public ValidationSettings build() {
            return new ValidationSettings();
        }
    }
}
