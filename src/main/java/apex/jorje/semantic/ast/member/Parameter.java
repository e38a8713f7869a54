package apex.jorje.semantic.ast.member;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.member.variable.LocalInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfo;

/**
 * A method parameter. One written in source has a type reference that resolve() looks up; one
 * made with a known type is resolved at once. Its variable is the local the method body sees.
 */
public class Parameter {
    private final TypeInfo definingType;
    private final Identifier name;
    private final TypeRef typeRef;
    private final TypeInfo emitType;
    private final ModifierGroup modifiers;
    private TypeInfo type;
    private LocalInfo variable;

    private Parameter(Builder builder) {
        this.definingType = builder.definingType;
        this.name = builder.name;
        this.typeRef = builder.typeRef;
        this.emitType = builder.emitType;
        this.modifiers = builder.modifiers;
        // Only a known type sets type and variable here; a written type leaves both null until
        // resolve().
        if (builder.type != null) {
            setType(builder.type);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The variable is remade with every type, so type and variable always agree; the local carries
     * the parameter's modifiers.
     */
    private void setType(TypeInfo type) {
        this.type = type;
        this.variable = new LocalInfo(definingType, name, type, modifiers);
    }

    /**
     * Looks the written type up from the defining type; does nothing once the type is known.
     */
    public void resolve(SymbolResolver symbols) {
        // Once a type is known this does nothing, so a second call does no second lookup. A
        // parameter with neither a type nor a reference stays unresolved.
        if (type == null && typeRef != null) {
            setType(symbols.lookupTypeInfo(definingType, typeRef));
        }
    }

    public String getName() {
        return name.getValue();
    }

    /**
     * The span of the parameter's name.
     */
    public Location getLoc() {
        return name.getLoc();
    }

    /**
     * Null for a parameter made with a known type.
     */
    public TypeRef getTypeRef() {
        return typeRef;
    }

    /**
     * An unresolved type until resolve() has run.
     */
    public TypeInfo getType() {
        // The unresolved type is named after the string form of the written type reference.
        return type != null ? type : UnresolvedTypeInfo.create(String.valueOf(typeRef));
    }

    public TypeInfo getEmitType() {
        // Without an emit type this follows getType(), so it is unresolved until resolve() has
        // run.
        return emitType != null ? emitType : getType();
    }

    /**
     * Null until resolve() has run.
     */
    public LocalInfo getVariable() {
        return variable;
    }

    @Override
    public String toString() {
        return getType() + " " + getName();
    }

    public static class Builder {
        private TypeInfo definingType;
        private Identifier name;
        private TypeRef typeRef;
        private TypeInfo type;
        private TypeInfo emitType;
        private ModifierGroup modifiers;

        public Builder setDefiningType(TypeInfo definingType) {
            this.definingType = definingType;
            return this;
        }

        /**
         * For a type written in source, which resolve() looks up later.
         */
        public Builder setType(TypeRef typeRef) {
            this.typeRef = typeRef;
            return this;
        }

        /**
         * For a known type. If both overloads are used, this type wins and the written reference
         * is never looked up.
         */
        public Builder setType(TypeInfo type) {
            this.type = type;
            return this;
        }

        /**
         * Null keeps the emit type equal to the type.
         */
        public Builder setEmitType(TypeInfo emitType) {
            this.emitType = emitType;
            return this;
        }

        public Builder setName(Identifier name) {
            this.name = name;
            return this;
        }

        public Builder setName(String name) {
            return setName(Identifiers.newIdentifier(name));
        }

        public Builder setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return this;
        }

        public Parameter build() {
            return new Parameter(this);
        }
    }
}
