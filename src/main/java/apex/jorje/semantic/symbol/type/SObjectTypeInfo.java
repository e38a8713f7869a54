package apex.jorje.semantic.symbol.type;

import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * An SObject type such as Account; its fields are the object's fields.
 */
public class SObjectTypeInfo extends AbstractTypeInfo {
    /**
     * The parents every concrete SObject shares: it extends the generic SObject and implements
     * nothing. Read at call time, as the generic SObject is itself an SObjectTypeInfo.
     */
    public static final ParentTable SHARED_PARENT_TABLE = new ParentTable() {
        @Override
        public TypeInfo superType() {
            // Looked up on each call. A value captured when this table was made could be null,
            // because TypeInfos.SOBJECT is itself built through SObjectTypeInfo.builder().
            return TypeInfos.SOBJECT;
        }

        @Override
        public Collection<TypeInfo> immediateInterfaces() {
            // Immutable, so no caller can add interfaces to the table every SObject shares.
            return ImmutableList.of();
        }

        /**
         * The shared parents are fixed; resolving them again changes nothing.
         */
        @Override
        public void resolveSuperTypes(TypeInfo superType) {
        }

        // Ignored for the same reason as resolveSuperTypes, so every SObject keeps no interfaces.
        @Override
        public void resolveInterfaces(List<TypeInfo> interfaces) {
        }
    };

    /**
     * Set only by Builder.build, after the super constructor has run. Null when the builder got no
     * metadata, as for TypeInfos.SOBJECT.
     */
    protected SObjectMetadata metadata;

    protected SObjectTypeInfo(AbstractTypeInfo.Builder<?, ?> builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public SObjectMetadata getMetadata() {
        return metadata;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public static class Builder extends AbstractTypeInfo.Builder<Builder, SObjectTypeInfo> {
        private SObjectMetadata metadata;

        public Builder setMetadata(SObjectMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public SObjectTypeInfo build() {
            // The constructor takes the base builder type, which has no metadata, so the field is
            // assigned after construction.
            SObjectTypeInfo type = new SObjectTypeInfo(this);
            type.metadata = metadata;
            return type;
        }
    }
}
