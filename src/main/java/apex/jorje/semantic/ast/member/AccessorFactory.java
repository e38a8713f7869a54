/*
 * Builds the synthetic getter and setter methods behind an Apex property. Both accessors get the
 * property name with the internal prefix, and their body is either the user's accessor statement
 * wrapped in a Statement or a generated Statement whose emit writes bytecode that reads or writes
 * the backing field directly. Trigger units get trigger variants that reach the field through the
 * trigger instance instead of local slot 0. When the property type is void, Object is substituted
 * in emit types and emit signatures.
 */
package apex.jorje.semantic.ast.member;

import apex.common.base.MoreStrings;
import apex.common.collect.MoreIterables;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.PropertyDecl;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.ast.AstNodes;
import apex.jorje.semantic.ast.context.Emitter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.statement.Statement;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.ast.visitor.ValidationScope;
import apex.jorje.semantic.bcl.SystemEmitMethods;
import apex.jorje.semantic.bcl.TriggerEmitMethods;
import apex.jorje.semantic.common.util.VersionUtil;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.method.signature.Signature;
import apex.jorje.semantic.symbol.member.method.signature.SignatureFactory;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.services.Version;

import java.util.Optional;

import org.objectweb.asm.Opcodes;

public class AccessorFactory {

    /**
     * True only for a class type reference with exactly one name equal to "void" ignoring case and
     * no type arguments; "void" gives true, a two-part name gives false, Java and array references
     * are always false.
     */
    private static final TypeRef.Visitor<Boolean> IS_VOID_REF = new TypeRef.Visitor<Boolean>() {
        @Override
        public Boolean visit(TypeRefs.JavaTypeRef typeRef) {
            return false;
        }

        @Override
        public Boolean visit(TypeRefs.ClassTypeRef typeRef) {
            return typeRef.getNames().size() == 1
                    && MoreStrings.equalsIgnoreCase(MoreIterables.getOnlyElement(typeRef.getNames()).getValue(), "void")
                    && typeRef.getTypeArguments().isEmpty();
        }

        @Override
        public Boolean visit(TypeRefs.ArrayTypeRef typeRef) {
            return false;
        }
    };
    private static final String PROPERTY_PREFIX = "__sfdc_";
    private static final String PARAM_NAME = "value";

    /**
     * "count" becomes "__sfdc_count"; getter and setter share this name and differ by parameters.
     */
    public static String name(String name) {
        return PROPERTY_PREFIX + name;
    }

    /**
     * @param isVoid - if the return type is void, the emit signature must be changed to support the setter
     */
    static Method createSetter(Property definingNode, PropertyDecl body, boolean isVoid, ModifierGroup modifiers) {
        // Empty when there is no setter or the setter has no body, which selects the implicit
        // setter.
        Optional<Stmnt> stmnt = body.setter.flatMap(setter -> setter.stmnt);

        // For a void property the parameter is emitted as Object; otherwise the emit type is left
        // null.
        Parameter parameter = Parameter.builder()
                .setDefiningType(definingNode.getDefiningType())
                .setType(body.type)
                .setEmitType(isVoid ? TypeInfos.OBJECT : null)
                .setName(PARAM_NAME)
                .setModifiers(ModifierGroup.builder().addModifiers(ModifierTypeInfos.EXPLICIT_STATEMENT_EXECUTED).build())
                .build();

        // orElse builds the implicit statement even when an explicit body exists, but only one of
        // them becomes the method body.
        Statement setter = stmnt.map(value -> explicitAccessor(definingNode, value))
                .orElse(implicitAccessor(definingNode, definingNode.getDefiningType().getUnitType() == UnitType.TRIGGER ?
                        new DefaultTriggerSetter() : new DefaultSetter()));

        // For void properties the emit signature becomes a void method taking Object, matching the
        // Object parameter emit type above.
        return MethodFactory.create(
                definingNode,
                StandardMethodInfo.builder()
                        .setDefiningType(definingNode.getDefiningType())
                        .setName(Identifiers.newIdentifier(body.name.getLoc(), name(body.name.getValue())))
                        .setParameters(parameter)
                        .setReturnType(TypeInfos.VOID)
                        .setEmitSignature(
                                isVoid ?
                                        SignatureFactory.create(
                                                name(body.name.getValue()),
                                                TypeInfos.VOID,
                                                TypeInfos.OBJECT) :
                                        null)
                        .setModifiers(modifiers)
                        .setGenerated(Generated.INTERNAL_PROXIED)
                        .setPropertyAccessor(),
                setter);
    }

    /**
     * @param isVoid - if the return type is void, the emit signature of an implicit getter must be changed
     */
    static Method createGetter(Property definingNode, PropertyDecl body, boolean isVoid, ModifierGroup modifiers) {
        Optional<Stmnt> stmnt = body.getter.flatMap(getter -> getter.stmnt);

        Statement getter = stmnt.map(value -> explicitAccessor(definingNode, value))
                .orElse(implicitAccessor(definingNode, definingNode.getDefiningType().getUnitType() == UnitType.TRIGGER ?
                        new DefaultTriggerGetter() : new DefaultGetter()));

        // Only implicit getters of void properties get an Object-returning emit signature;
        // explicit getters keep the default signature.
        Signature emitSignature = isVoid && !stmnt.isPresent() ?
                SignatureFactory.create(name(body.name.getValue()), TypeInfos.OBJECT) :
                null;

        return MethodFactory.create(
                definingNode,
                StandardMethodInfo.builder()
                        .setDefiningType(definingNode.getDefiningType())
                        .setName(Identifiers.newIdentifier(body.name.getLoc(), name(body.name.getValue())))
                        .setReturnType(Optional.of(body.type))
                        .setEmitSignature(emitSignature)
                        .setModifiers(modifiers)
                        .setGenerated(Generated.INTERNAL_PROXIED)
                        .setPropertyAccessor(),
                getter);
    }

    static boolean isVoidRef(TypeRef typeRef) {
        return typeRef.accept(IS_VOID_REF);
    }

    private static Statement implicitAccessor(Property definingNode, AccessorEmitter accessor) {
        // Generated body with no child nodes, so traverse has nothing to visit and validate only
        // marks the statement returnable.
        return new Statement(definingNode) {
            @Override
            public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
                // Nothing to do.
            }

            @Override
            public Location getLoc() {
                return definingNode.getLoc();
            }

            @Override
            public void validate(SymbolResolver symbols, ValidationScope scope) {
                setReturnable();
            }

            @Override
            public void emit(Emitter emitter) {
                accessor.emit(emitter, definingNode.getFieldInfo(), definingNode.getLoc());
            }
        };
    }

    private static Statement explicitAccessor(Property definingNode, Stmnt stmnt) {
        // The user statement is built once here and reused by traverse, validate and emit.
        Statement statement = AstNodes.get().create(definingNode, stmnt);
        return new Statement(definingNode) {
            @Override
            public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
                statement.traverse(visitor, scope);
            }

            @Override
            public void validate(SymbolResolver symbols, ValidationScope scope) {
                // Returnability is taken from the wrapped statement before it is validated.
                setReturnable(statement);
                statement.validate(symbols, scope);
            }

            @Override
            public void emit(Emitter emitter) {
                // The user body is emitted through SystemModeEmit together with the current emit
                // type.
                SystemModeEmit.emitter().withBody(statement).withType(emitter.getType()).emit(emitter);
            }

            @Override
            public Location getLoc() {
                return statement.getLoc();
            }
        };
    }

    private interface AccessorEmitter {
        void emit(Emitter emitter, FieldInfo fieldInfo, Location bodyLoc);
    }

    private static class DefaultSetter implements AccessorEmitter {
        @Override
        public void emit(Emitter emitter, FieldInfo fieldInfo, Location bodyLoc) {
            // A void field emit type is replaced by Object, matching the parameter emit type
            // chosen in createSetter.
            TypeInfo emitType = TypeInfoEquivalence.isEquivalent(fieldInfo.getEmitType(), TypeInfos.VOID) ?
                    TypeInfos.OBJECT :
                    fieldInfo.getEmitType();

            // if field is final, add verification code
            if (fieldInfo.getModifiers().has(ModifierTypeInfos.FINAL) && VersionUtil.get(emitter)
                    .isGreaterThanOrEqual(Version.V160)) {
                if (fieldInfo.getModifiers().has(ModifierTypeInfos.STATIC)) {
                    // with stack: []
                    emitter.emitField(Locations.NONE, Opcodes.GETSTATIC, fieldInfo, emitType);
                    // with stack: [value]
                } else {
                    // with stack: []
                    emitter.emitVar(Locations.NONE, Opcodes.ALOAD, 0);
                    // with stack: [obj]
                    emitter.emitField(Locations.NONE, Opcodes.GETFIELD, fieldInfo, emitType);
                    // with stack: [value]
                }
                emitter.emit(Locations.NONE, SystemEmitMethods.CHECK_FINAL);
                // with stack: []
            }

            // In the static branch the stored value is what ALOAD 0 loaded, so this relies on the
            // setter's first parameter sitting in slot 0, as it does in a static method.
            emitter.emitVar(bodyLoc, Opcodes.ALOAD, 0);
            // with stack: [obj]
            if (!fieldInfo.getModifiers().has(ModifierTypeInfos.STATIC)) {
                // Instance case: slot 0 holds the receiver and slot 1 holds the "value" parameter.
                emitter.emitVar(bodyLoc, Opcodes.ALOAD, 1);
                // with stack: [obj, value]
                emitter.emitField(bodyLoc, Opcodes.PUTFIELD, fieldInfo, emitType);
                // with stack: []
            } else {
                emitter.emitField(bodyLoc, Opcodes.PUTSTATIC, fieldInfo, emitType);
                // with stack: []
            }
            emitter.emit(bodyLoc, Opcodes.RETURN);
            // with stack: []
        }
    }

    private static class DefaultTriggerSetter implements AccessorEmitter {
        @Override
        public void emit(Emitter emitter, FieldInfo fieldInfo, Location bodyLoc) {
            // Same Object substitution for void fields as in DefaultSetter.
            TypeInfo emitType = TypeInfoEquivalence.isEquivalent(fieldInfo.getEmitType(), TypeInfos.VOID) ?
                    TypeInfos.OBJECT :
                    fieldInfo.getEmitType();

            // if field is final, add verification code
            if (fieldInfo.getModifiers().has(ModifierTypeInfos.FINAL) && VersionUtil.get(emitter)
                    .isGreaterThanOrEqual(Version.V160)) {
                // with stack: []
                emitter.emit(Locations.NONE, TriggerEmitMethods.GET_TRIGGER_INSTANCE);
                // with stack: [trigger]
                emitter.emitField(Locations.NONE, Opcodes.GETFIELD, fieldInfo, emitType);
                // with stack: [obj]
                emitter.emit(Locations.NONE, SystemEmitMethods.CHECK_FINAL);
            }

            // with stack: []
            emitter.emit(Locations.NONE, TriggerEmitMethods.GET_TRIGGER_INSTANCE);
            // with stack: [trigger]
            emitter.emitVar(bodyLoc, Opcodes.ALOAD, 1);
            // with stack: [trigger, obj]
            emitter.emitField(bodyLoc, Opcodes.PUTFIELD, fieldInfo, emitType);
            // with stack: []
            emitter.emit(bodyLoc, Opcodes.RETURN);
            // with stack: []
        }
    }

    private static class DefaultTriggerGetter implements AccessorEmitter {
        @Override
        public void emit(Emitter emitter, FieldInfo fieldInfo, Location bodyLoc) {
            TypeInfo emitType = TypeInfoEquivalence.isEquivalent(fieldInfo.getEmitType(), TypeInfos.VOID) ?
                    TypeInfos.OBJECT :
                    fieldInfo.getEmitType();

            // The trigger instance replaces the receiver, so the field is read with GETFIELD on
            // it.
            emitter.emit(Locations.NONE, TriggerEmitMethods.GET_TRIGGER_INSTANCE);
            // with stack: [trigger]
            emitter.emitField(bodyLoc, Opcodes.GETFIELD, fieldInfo, emitType);
            // with stack: [obj]
            emitter.emit(bodyLoc, Opcodes.ARETURN);
            // with stack: []
        }
    }

    private static class DefaultGetter implements AccessorEmitter {
        @Override
        public void emit(Emitter emitter, FieldInfo fieldInfo, Location bodyLoc) {
            TypeInfo emitType = TypeInfoEquivalence.isEquivalent(fieldInfo.getEmitType(), TypeInfos.VOID) ?
                    TypeInfos.OBJECT :
                    fieldInfo.getEmitType();

            // Static fields are read without a receiver; instance fields need slot 0 loaded first.
            if (fieldInfo.getModifiers().has(ModifierTypeInfos.STATIC)) {
                emitter.emitField(bodyLoc, Opcodes.GETSTATIC, fieldInfo, emitType);
            } else {
                emitter.emitVar(bodyLoc, Opcodes.ALOAD, 0);
                emitter.emitField(bodyLoc, Opcodes.GETFIELD, fieldInfo, emitType);
            }
            // ARETURN returns a reference, so the value is returned as an object reference.
            emitter.emit(bodyLoc, Opcodes.ARETURN);
        }
    }
}
