package apex.jorje.semantic.bcl;

/**
 * A method as the emitter calls it: the internal name of its class and its name. Emission is not
 * done by this program; the value is only carried.
 */
public final class AsmMethod {
    private final String definingTypeName;
    private final String name;

    private AsmMethod(Builder builder) {
        this.definingTypeName = builder.definingTypeName;
        this.name = builder.name;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Prints as type and name joined by a dot, for example System.checkFinal; an unset part
        // prints as null.
        return definingTypeName + "." + name;
    }

    public static class Builder {
        private String definingTypeName;
        private String name;

        public Builder setDefiningTypeName(String definingTypeName) {
            this.definingTypeName = definingTypeName;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Neither part is checked, so a builder with nothing set still builds.
         */
        public AsmMethod build() {
            return new AsmMethod(this);
        }
    }
}
