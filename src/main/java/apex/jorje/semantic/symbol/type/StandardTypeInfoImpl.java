/*
 * Plain StandardTypeInfo built from the shared AbstractTypeInfo builder settings, with no extra
 * state. Its protected constructor lets subclasses reuse it, and accept hands this object to the
 * visitor.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

public class StandardTypeInfoImpl extends AbstractTypeInfo implements StandardTypeInfo {

    protected StandardTypeInfoImpl(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, StandardTypeInfoImpl> {
        @Override
        public StandardTypeInfoImpl build() {
            return new StandardTypeInfoImpl(this);
        }
    }
}
