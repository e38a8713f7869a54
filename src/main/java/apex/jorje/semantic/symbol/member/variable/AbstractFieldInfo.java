/*
 * Holds the immutable data shared by field kinds, filled in through a self-typed builder that
 * subclasses extend with their own settings and a creator. The constructor reads the builder once
 * and fills defaults for the bytecode name, emit type and modifiers, so those are null only when
 * the name or type they fall back to was itself left unset. The member type and visitor dispatch
 * are left to subclasses. Changes made to a builder after build do not reach fields already built.
 */
package apex.jorje.semantic.symbol.member.variable;

import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * A field made from a builder. The bytecode name defaults to the name, the emit type to the type.
 */
public abstract class AbstractFieldInfo implements FieldInfo {
    private final TypeInfo definingType;
    private final String name;
    private final String bytecodeName;
    private final TypeInfo type;
    private final TypeInfo emitType;
    private final ModifierGroup modifiers;
    private final Location loc;

    protected AbstractFieldInfo(Builder<?, ?> builder) {
        this.definingType = builder.definingType;
        this.name = builder.name;
        // For example, a field named "count" with no bytecode name set reports "count" for both
        // getName and getBytecodeName.
        this.bytecodeName = builder.bytecodeName != null ? builder.bytecodeName : builder.name;
        this.type = builder.type;
        this.emitType = builder.emitType != null ? builder.emitType : builder.type;
        // An empty modifier group replaces null, so callers can call has() on getModifiers()
        // without a null check.
        this.modifiers = builder.modifiers != null ? builder.modifiers : ModifierGroup.builder().build();
        this.loc = builder.loc;
    }

    @Override
    public TypeInfo getDefiningType() {
        return definingType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBytecodeName() {
        return bytecodeName;
    }

    @Override
    public TypeInfo getType() {
        return type;
    }

    @Override
    public TypeInfo getEmitType() {
        return emitType;
    }

    @Override
    public ModifierGroup getModifiers() {
        return modifiers;
    }

    @Override
    public Location getLoc() {
        return loc;
    }

    @Override
    public String toString() {
        return type + " " + name;
    }

    /**
     * B is the concrete builder type, so the setters inherited from here return the subclass
     * builder and a chain can go on to subclass setters such as setMemberType.
     */
    public abstract static class Builder<B extends Builder<B, T>, T extends AbstractFieldInfo> {
        private TypeInfo definingType;
        private String name;
        private String bytecodeName;
        private TypeInfo type;
        private TypeInfo emitType;
        private ModifierGroup modifiers;
        /**
         * The location starts as Locations.NONE, so getLoc is not null unless setLoc(null) is
         * called.
         */
        private Location loc = Locations.NONE;

        protected Builder() {
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // The unchecked cast holds as long as each subclass names itself as B, as
            // StandardFieldInfo.Builder does.
            return (B) this;
        }

        public B setDefiningType(TypeInfo definingType) {
            this.definingType = definingType;
            return self();
        }

        public B setName(String name) {
            this.name = name;
            return self();
        }

        public B setBytecodeName(String bytecodeName) {
            this.bytecodeName = bytecodeName;
            return self();
        }

        public B setType(TypeInfo type) {
            this.type = type;
            return self();
        }

        public B setEmitType(TypeInfo emitType) {
            this.emitType = emitType;
            return self();
        }

        public B setModifiers(ModifierGroup modifiers) {
            this.modifiers = modifiers;
            return self();
        }

        public B setLoc(Location loc) {
            this.loc = loc;
            return self();
        }

        protected abstract T creator();

        /**
         * Each call runs creator again, so one builder can produce several separate field objects.
         */
        public T build() {
            return creator();
        }
    }
}
