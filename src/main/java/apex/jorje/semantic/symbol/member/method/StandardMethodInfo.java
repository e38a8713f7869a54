/*
 * Holds one method or constructor, filled from a Builder that collects the fields in any order. A
 * return type is given either as a resolved TypeInfo or as a written TypeRef. A TypeRef is turned
 * into a TypeInfo only when resolve() runs, which also resolves each parameter. Until then,
 * getReturnType() and so getSignature() and toString() show an unresolved return type. The
 * signature is rebuilt on every call, so values read after resolve() show the resolved types.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.bcl.AsmMethod;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A method made from a builder. A return type written in source, and the parameters' types, are
 * looked up by resolve(); an absent written return type makes a constructor.
 */
public class StandardMethodInfo implements MethodInfo {
    private final TypeInfo definingType;
    private final Identifier name;
    private final List<Parameter> parameters;
    private final TypeRef returnTypeRef;
    private final boolean isConstructor;
    private final Signature emitSignature;
    private final ModifierGroup modifiers;
    private final Generated generated;
    private final boolean isPropertyAccessor;
    /**
     * This is not final because resolve() fills it in when only a TypeRef was given.
     */
    private TypeInfo returnType;

    private StandardMethodInfo(Builder builder) {
        this.definingType = builder.definingType;
        this.name = builder.name;
        this.parameters = builder.parameters;
        this.returnTypeRef = builder.returnTypeRef;
        this.returnType = builder.returnType;
        this.isConstructor = builder.isConstructor;
        this.emitSignature = builder.emitSignature;
        // Missing modifiers become an empty group, so getModifiers() never returns null.
        this.modifiers = builder.modifiers != null ? builder.modifiers : ModifierGroup.builder().build();
        this.generated = builder.generated;
        this.isPropertyAccessor = builder.isPropertyAccessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Looks up the written return and parameter types from the defining type; types already
     * known stay.
     */
    public StandardMethodInfo resolve(SymbolResolver symbols) {
        // A return type already set is kept. This covers built-in methods, and constructors, which
        // already hold VOID. A lookup happens only when a written type is waiting.
        if (returnType == null && returnTypeRef != null) {
            returnType = symbols.lookupTypeInfo(definingType, returnTypeRef);
        }
        // Parameters are resolved on every call, whatever happened with the return type.
        parameters.forEach(parameter -> parameter.resolve(symbols));
        return this;
    }

    @Override
    public Member.Type getMemberType() {
        return Member.Type.METHOD;
    }

    @Override
    public String getName() {
        return name.getValue();
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Location getLoc() {
        return name.getLoc();
    }

    @Override
    public List<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public List<TypeInfo> getParameterTypes() {
        // A new list is built on each call from the parameters' current types.
        return parameters.stream().map(Parameter::getType).collect(Collectors.toList());
    }

    /**
     * An unresolved type until resolve() has run for a written return type.
     */
    @Override
    public TypeInfo getReturnType() {
        // Before resolve(), a written return type comes back as an unresolved type named after the
        // TypeRef's text.
        return returnType != null ? returnType : UnresolvedTypeInfo.create(String.valueOf(returnTypeRef));
    }

    @Override
    public boolean isConstructor() {
        return isConstructor;
    }

    public boolean isPropertyAccessor() {
        return isPropertyAccessor;
    }

    @Override
    public Generated getGenerated() {
        return generated;
    }

    @Override
    public Signature getSignature() {
        // The signature is built fresh here from the current name, return type and parameter
        // types, so it is never cached stale.
        return new Signature(definingType, getName(), getReturnType(), getParameterTypes());
    }

    @Override
    public String getCanonicalName() {
        return getName();
    }

    @Override
    public Signature getEmitSignature() {
        // With no emit signature set, the emitted form is the same as the normal signature.
        return emitSignature != null ? emitSignature : getSignature();
    }

    @Override
    public AsmMethod getAsmMethod() {
        return getAsmMethodBuilder().build();
    }

    @Override
    public AsmMethod.Builder getAsmMethodBuilder() {
        // Constructors use the JVM name "<init>". Other methods keep their Apex name under the
        // defining type's bytecode name.
        return AsmMethod.builder().setDefiningTypeName(definingType.getBytecodeName())
                .setName(isConstructor ? "<init>" : getName());
    }

    @Override
    public String toString() {
        return getSignature().toString();
    }

    public static class Builder {
        private TypeInfo definingType;
        private Identifier name;
        /**
         * The default is an empty list, never null, for methods with no parameters.
         */
        private List<Parameter> parameters = ImmutableList.of();
        private TypeRef returnTypeRef;
        private TypeInfo returnType;
        private boolean isConstructor;
        private Signature emitSignature;
        private ModifierGroup modifiers;
        /**
         * The default origin is source code. BuiltInMethodTable sets IMPLICIT instead.
         */
        private Generated generated = Generated.USER_DEFINED;
        private boolean isPropertyAccessor;

        public Builder setDefiningType(TypeInfo definingType) {
            this.definingType = definingType;
            return this;
        }

        public Builder setName(Identifier name) {
            this.name = name;
            return this;
        }

        public Builder setParameters(Parameter... parameters) {
            // The array is copied, so changing it later does not affect the method. Guava's copyOf
            // throws on null elements.
            this.parameters = ImmutableList.copyOf(parameters);
            return this;
        }

        public Builder setReturnType(TypeInfo returnType) {
            this.returnType = returnType;
            // A resolved return type drops any written one and clears the constructor flag. Of the
            // two setReturnType overloads, the last one called wins.
            this.returnTypeRef = null;
            this.isConstructor = false;
            return this;
        }

        /**
         * The return type as written; empty, as for a constructor declaration, makes a constructor
         * returning void.
         */
        public Builder setReturnType(Optional<TypeRef> returnTypeRef) {
            this.returnTypeRef = returnTypeRef.orElse(null);
            // A written type leaves returnType null so that resolve() will look it up. An empty
            // one sets VOID at once.
            this.returnType = returnTypeRef.isPresent() ? null : TypeInfos.VOID;
            this.isConstructor = !returnTypeRef.isPresent();
            return this;
        }

        /**
         * Null keeps the emit signature equal to the signature.
         */
        public Builder setEmitSignature(Signature emitSignature) {
            this.emitSignature = emitSignature;
            return this;
        }

        public Builder setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return this;
        }

        public Builder setGenerated(Generated generated) {
            this.generated = generated;
            return this;
        }

        public Builder setPropertyAccessor() {
            // There is no call to clear this flag once it is set.
            this.isPropertyAccessor = true;
            return this;
        }

        public StandardMethodInfo build() {
            return new StandardMethodInfo(this);
        }
    }
}
