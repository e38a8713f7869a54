package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A built-in value type such as String, Integer or Object; its basic type tells which.
 */
public class ScalarTypeInfo extends AbstractTypeInfo {

    /**
     * Private, so instances come only through Builder; TypeInfos makes each built-in scalar this
     * way.
     */
    private ScalarTypeInfo(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, ScalarTypeInfo> {
        @Override
        public ScalarTypeInfo build() {
            return new ScalarTypeInfo(this);
        }
    }
}
