/*
 * Models a modifier keyword as a type of the MODIFIER family whose bytecode name is "modifier/"
 * followed by its one-word method name, e.g. "modifier/withSharing". Instances come only from the
 * package-private create, so only code in this package makes them.
 */
package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.visitor.ModifierOrAnnotationVisitor;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

/**
 * A modifier keyword. Its Apex name is the keyword as the parser gives it ("with sharing"); its
 * bytecode method name is one word ("withSharing"), which the index stores lower-cased.
 */
public class ModifierTypeInfo extends AbstractTypeInfo implements ModifierOrAnnotationTypeInfo {
    /**
     * The one-word form, e.g. "withSharing" for "with sharing".
     */
    private final String bytecodeMethodName;

    private ModifierTypeInfo(Builder builder) {
        super(builder);
        this.bytecodeMethodName = builder.bytecodeMethodName;
    }

    static ModifierTypeInfo create(String keyword, String bytecodeMethodName) {
        return new Builder(bytecodeMethodName)
                .setApexName(keyword)
                .setBytecodeName("modifier/" + bytecodeMethodName)
                .setBasicType(BasicType.MODIFIER)
                .build();
    }

    public String getBytecodeMethodName() {
        return bytecodeMethodName;
    }

    /**
     * Lets visitors over modifiers and annotations reach their modifier case; the other accept
     * serves visitors over all types.
     */
    @Override
    public <T> T accept(ModifierOrAnnotationVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    private static class Builder extends AbstractTypeInfo.Builder<Builder, ModifierTypeInfo> {
        private final String bytecodeMethodName;

        /**
         * Taken in the constructor because it is final and the base builder has no setter for it.
         */
        private Builder(String bytecodeMethodName) {
            this.bytecodeMethodName = bytecodeMethodName;
        }

        @Override
        public ModifierTypeInfo build() {
            return new ModifierTypeInfo(this);
        }
    }
}
