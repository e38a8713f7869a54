/*
 * Holds a type's names, namespace, families, parent table, member tables and enclosing type,
 * copying each from a builder whose subclass picks the concrete type. A subclass builder sets
 * values through chained setters that return the subclass builder; its build() then passes the
 * builder to the subclass constructor, which hands it to this one. Field and method tables sit
 * behind initializers that are called with this type on every fields() or methods() call, so a
 * table can be made from the finished type; whether it is made only once depends on the
 * initializer given. The modifier group is the only state that changes after construction.
 */
package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializer;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.details.StandardCodeUnitDetails;
import apex.jorje.semantic.symbol.type.naming.TypeNameUtil;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * A type made from a builder. Field and method tables are either given or built on first use by an
 * initializer that receives this type.
 */
public abstract class AbstractTypeInfo implements TypeInfo {
    private final String apexName;
    private final String bytecodeName;
    private final Namespace namespace;
    private final UnitType unitType;
    private final BasicType basicType;
    private final ParentTable parents;
    /**
     * Called on every fields() call; the builder's default returns one fixed table and ignores the
     * type.
     */
    private final Initializer<FieldTable, TypeInfo> fields;
    private final Initializer<MethodTable, TypeInfo> methods;
    /**
     * Unlike fields and methods, held directly, so it is never built from this type.
     */
    private final MethodTable virtualMethods;
    private final CodeUnitDetails codeUnitDetails;
    private final TypeInfo enclosingType;
    /**
     * Not final: getModifiers fills it in on first call when the builder set none.
     */
    private ModifierGroup modifiers;

    protected AbstractTypeInfo(Builder<?, ?> builder) {
        this.apexName = builder.apexName;
        // With no bytecode name given both names match, so getTypeSignature works from the Apex
        // name.
        this.bytecodeName = builder.bytecodeName != null ? builder.bytecodeName : builder.apexName;
        this.namespace = builder.namespace;
        this.unitType = builder.unitType;
        this.basicType = builder.basicType;
        this.modifiers = builder.modifiers;
        this.parents = builder.parents;
        this.fields = builder.fields;
        this.methods = builder.methods;
        this.virtualMethods = builder.virtualMethods;
        this.enclosingType = builder.enclosingType;
        // With no details given, the default carries the simple name, e.g. "Inner" for the Apex
        // name "ns.Outer.Inner".
        this.codeUnitDetails = builder.codeUnitDetails != null ? builder.codeUnitDetails
                : new StandardCodeUnitDetails(simpleName(apexName), null, Optional.empty(), ImmutableList.of());
    }

    /**
     * "ns.Outer.Inner" gives "Inner", "List<String>" gives "List".
     */
    public static String simpleName(String apexName) {
        // Cutting at '<' first keeps dots inside type arguments from counting, e.g.
        // "Map<ns.A,ns.B>" gives "Map", not "B>".
        int generic = apexName.indexOf('<');
        String name = generic < 0 ? apexName : apexName.substring(0, generic);
        // With no dot, lastIndexOf gives -1, so the whole name stays: "List" gives "List".
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Override
    public String getApexName() {
        return apexName;
    }

    @Override
    public String getBytecodeName() {
        return bytecodeName;
    }

    @Override
    public boolean isResolved() {
        // Every type built from a builder reports itself resolved.
        return true;
    }

    @Override
    public Namespace getNamespace() {
        return namespace;
    }

    @Override
    public UnitType getUnitType() {
        return unitType;
    }

    @Override
    public BasicType getBasicType() {
        return basicType;
    }

    /**
     * An empty group unless modifiers were given; made on first use, as modifier types are types
     * themselves.
     */
    @Override
    public ModifierGroup getModifiers() {
        // The group is kept once made, so later calls return the same instance.
        if (modifiers == null) {
            modifiers = ModifierGroup.builder().build();
        }
        return modifiers;
    }

    @Override
    public TypeInfo getEnclosingType() {
        return enclosingType;
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnitDetails;
    }

    @Override
    public ParentTable parents() {
        return parents;
    }

    @Override
    public FieldTable fields() {
        return fields.get(this);
    }

    @Override
    public MethodTable methods() {
        // GenericTypeInfo hands in a memoized initializer, so a reified type's methods are built
        // from it once, on the first call.
        return methods.get(this);
    }

    @Override
    public MethodTable virtualMethods() {
        return virtualMethods;
    }

    @Override
    public List<TypeInfo> getTypeArguments() {
        // A type with no arguments; GenericTypeInfo overrides this to return its placeholders or
        // real arguments.
        return ImmutableList.of();
    }

    @Override
    public String getTypeSignature() {
        // Built from the bytecode name, which falls back to the Apex name.
        return TypeNameUtil.createTypeSignature(bytecodeName);
    }

    @Override
    public Equivalence.Wrapper<TypeInfo> getEquivalenceWrapper() {
        return TypeInfoEquivalence.get().wrap(this);
    }

    @Override
    public String toString() {
        return apexName;
    }

    /**
     * The bytecode name defaults to the Apex name; tables default to empty ones.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends AbstractTypeInfo> {
        private String apexName;
        private String bytecodeName;
        /**
         * Defaults: the empty namespace, a class, and the APEX_OBJECT family.
         */
        private Namespace namespace = Namespaces.EMPTY;
        private UnitType unitType = UnitType.CLASS;
        private BasicType basicType = BasicType.APEX_OBJECT;
        private ModifierGroup modifiers;
        private ParentTable parents = new StandardParentTable();
        /**
         * Each builder makes its own empty tables, so types from different builders never share
         * them; two builds from one builder get the same tables.
         */
        private Initializer<FieldTable, TypeInfo> fields = constant(new StandardFieldTable());
        private Initializer<MethodTable, TypeInfo> methods = constant(new StandardMethodTable());
        private MethodTable virtualMethods = new StandardMethodTable();
        private CodeUnitDetails codeUnitDetails;
        private TypeInfo enclosingType;

        protected Builder() {
        }

        /**
         * The initializer ignores the type it receives and always returns the same value.
         */
        private static <V> Initializer<V, TypeInfo> constant(V value) {
            return type -> value;
        }

        /**
         * The cast holds when a subclass builder names itself as B, as the builders of
         * ArgumentTypeInfo, GenericTypeInfo, JavaTypeInfo and ModifierTypeInfo do.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setApexName(String apexName) {
            this.apexName = apexName;
            return self();
        }

        public B setBytecodeName(String bytecodeName) {
            this.bytecodeName = bytecodeName;
            return self();
        }

        public B setNamespace(Namespace namespace) {
            this.namespace = namespace;
            return self();
        }

        public B setUnitType(UnitType unitType) {
            this.unitType = unitType;
            return self();
        }

        public B setBasicType(BasicType basicType) {
            this.basicType = basicType;
            return self();
        }

        public B setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return self();
        }

        public B setParents(ParentTable parents) {
            this.parents = parents;
            return self();
        }

        public B setFields(FieldTable fields) {
            this.fields = constant(fields);
            return self();
        }

        public B setFields(Initializer<FieldTable, TypeInfo> fields) {
            this.fields = fields;
            return self();
        }

        public B setMethods(MethodTable methods) {
            this.methods = constant(methods);
            return self();
        }

        public B setMethods(Initializer<MethodTable, TypeInfo> methods) {
            this.methods = methods;
            return self();
        }

        public B setVirtualMethods(MethodTable virtualMethods) {
            this.virtualMethods = virtualMethods;
            return self();
        }

        public B setCodeUnitDetails(CodeUnitDetails codeUnitDetails) {
            this.codeUnitDetails = codeUnitDetails;
            return self();
        }

        public B setEnclosingType(TypeInfo enclosingType) {
            this.enclosingType = enclosingType;
            return self();
        }

        /**
         * A subclass returns a new instance made from this builder's values by passing the builder
         * to its constructor.
         */
        public abstract T build();

        /**
         * The same as build(): a type's parents and tables are given, or made, whole.
         */
        public T buildResolved() {
            return build();
        }
    }
}
