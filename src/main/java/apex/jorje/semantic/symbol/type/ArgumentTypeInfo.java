package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A type parameter placeholder, such as the T of List&lt;T&gt;, in the members of a generic type.
 */
public class ArgumentTypeInfo extends AbstractTypeInfo {

    private ArgumentTypeInfo(Builder builder) {
        super(builder);
    }

    /**
     * The name serves as both Apex and bytecode name, in the empty namespace, e.g. "T". The
     * builder is private, so this is the only way to make one.
     */
    public static ArgumentTypeInfo create(String name) {
        return new Builder().setApexName(name).build();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, ArgumentTypeInfo> {
        @Override
        public ArgumentTypeInfo build() {
            return new ArgumentTypeInfo(this);
        }
    }
}
