package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * What a type lookup returns when no type has the name written; it has no members.
 */
public class UnresolvedTypeInfo extends AbstractTypeInfo {

    private UnresolvedTypeInfo(Builder builder) {
        super(builder);
    }

    /**
     * Only the Apex name is set; everything else keeps the builder defaults.
     */
    public static UnresolvedTypeInfo create(String apexName) {
        return new Builder().setApexName(apexName).build();
    }

    @Override
    public boolean isResolved() {
        // TypeInfo's contract says this is the one type reporting false.
        return false;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, UnresolvedTypeInfo> {
        @Override
        public UnresolvedTypeInfo build() {
            return new UnresolvedTypeInfo(this);
        }
    }
}
