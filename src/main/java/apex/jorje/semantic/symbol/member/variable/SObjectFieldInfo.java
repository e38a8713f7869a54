/*
 * Describes a field of an sObject type as an immutable member, made through a nested Builder that
 * adds sObject-specific settings to the shared field builder. Besides the category, key and column
 * flags, polymorphic types and namespace, it carries a pluggable store-validation function.
 * validateStore delegates to that function and passes the field itself in. Category maps each kind
 * to a fixed byte code and back.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SObjectFieldInfo extends AbstractFieldInfo {

    private final Category category;
    private final ValidateStoreFunction validateStoreFunction;
    private final boolean isColumnInfo;
    private final boolean isPrimaryKey;
    private final List<TypeInfo> polymorphicTypes;
    private final Namespace namespace;

    private SObjectFieldInfo(Builder builder) {
        super(builder);
        this.category = builder.category;
        this.validateStoreFunction = builder.validateStoreFunction;
        this.isColumnInfo = builder.isColumnInfo;
        this.isPrimaryKey = builder.isPrimaryKey;
        this.polymorphicTypes = builder.polymorphicTypes;
        this.namespace = builder.namespace;
    }

    /**
     * Default store validator: it accepts every store, so validateStore returns true unless a
     * function is supplied.
     */
    private static final ValidateStoreFunction NOOP = (validator, sObject, vc) -> true;

    public static Builder builder() {
        return new Builder();
    }

    public interface ValidateStoreFunction {
        boolean validate(VariableValidator validator, SObjectFieldInfo sObjectField, VariableVisitor.Context vc);
    }

    @Override
    public <T, C> T accept(VariableVisitor<T, C> visitor, C context) {
        // Double dispatch: passing this picks the visitor overload that best matches
        // SObjectFieldInfo.
        return visitor.visit(this, context);
    }

    public enum Category {
        REGULAR(0), FOREIGN_KEY(1), AGGREGATE(2), ID_LIST(3);

        /**
         * Numeric code for the category, held in a byte: AGGREGATE stores 2.
         */
        private final byte categoryNum;
        private static final Map<Byte, Category> map = new HashMap<>();

        Category(int categoryNum) {
            this.categoryNum = (byte) categoryNum;
        }

        static {
            // The reverse map is filled once all constants exist, because an enum constructor
            // cannot touch this non-constant static field.
            for (Category category : Category.values()) {
                map.put(category.categoryNum, category);
            }
        }

        public static Category valueOf(byte categoryNum) {
            // Looks up a category by its byte code. An unknown code such as 7 finds no entry and
            // yields null. The byte argument boxes to Byte, which matches the map's keys.
            return map.get(categoryNum);
        }

        public byte getValue() {
            return categoryNum;
        }
    }

    public Category getCategory() {
        return category;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public boolean isColumnInfo() {
        return isColumnInfo;
    }

    public boolean validateStore(VariableValidator validator, VariableVisitor.Context vc) {
        // Hands control to the configured function, passing this field as its sObject argument.
        return this.validateStoreFunction.validate(validator, this, vc);
    }

    @Override
    public Member.Type getMemberType() {
        return Member.Type.FIELD;
    }

    public List<TypeInfo> getPolymorphicTypes() {
        return polymorphicTypes;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public static class Builder extends AbstractFieldInfo.Builder<Builder, SObjectFieldInfo> {
        /**
         * Builder defaults are a no-op validator, column info on, primary key off, no polymorphic
         * types and the empty namespace; category stays null unless set.
         */
        private Category category;
        private ValidateStoreFunction validateStoreFunction = NOOP;
        private boolean isColumnInfo = true;
        private boolean isPrimaryKey;
        private List<TypeInfo> polymorphicTypes = ImmutableList.of();
        private Namespace namespace = Namespaces.EMPTY;

        /**
         * Private, so builders come only from SObjectFieldInfo.builder().
         */
        private Builder() {
        }

        public Builder setCategory(Category category) {
            this.category = category;
            return this;
        }

        @SfdcCalled
        public Builder setPrimaryKey(boolean isPrimaryKey) {
            this.isPrimaryKey = isPrimaryKey;
            return this;
        }

        @SfdcCalled
        public Builder setValidateStoreFunction(ValidateStoreFunction validateStoreFunction) {
            this.validateStoreFunction = validateStoreFunction;
            return this;
        }

        public Builder setColumnInfo(boolean isColumnInfo) {
            this.isColumnInfo = isColumnInfo;
            return this;
        }

        @SfdcCalled
        public Builder setPolymorphicTypes(List<TypeInfo> polymorphicTypes) {
            this.polymorphicTypes = polymorphicTypes;
            return this;
        }

        @SfdcCalled
        public Builder setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return this;
        }

        @Override
        protected SObjectFieldInfo creator() {
            // Makes the final object from this builder's accumulated state through the private
            // constructor, which first passes the builder to the base class.
            return new SObjectFieldInfo(this);
        }
    }
}
