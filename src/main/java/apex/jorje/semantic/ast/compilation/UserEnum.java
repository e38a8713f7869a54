/*
 * Builds an enum node with no super type reference and no interfaces; its declaration supplies
 * only the constant names, and no body members are built. resolveHeader gets
 * InternalTypeInfos.ENUM as the parent through getDefaultSuperType. resolveMembers adds one field
 * per constant, plus the static values() and valueOf(String) methods, directly to the type's
 * tables before the shared resolution runs.
 */
package apex.jorje.semantic.ast.compilation;

import apex.common.base.Result;
import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.ast.EnumDecl;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.Scope;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.member.method.Generated;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.ModifierTypeInfo;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;
import apex.jorje.semantic.symbol.type.UnitType;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * An enum. Its values are public static final fields of its own type; it extends Enum (name(),
 * ordinal()) and has the static values() and valueOf(String).
 */
public class UserEnum extends Compilation {
    /**
     * The constant names in declaration order. Each becomes one field whose type is the enum
     * itself.
     */
    private final List<Identifier> values;

    public UserEnum(Compilation enclosing, SourceFile source, EnumDecl decl) {
        super(enclosing, source, UnitType.ENUM, decl.name, decl.loc, decl.modifiers, Optional.empty(),
                ImmutableList.of());
        // addMembers is not called, so members stays empty and traversal visits only the enum
        // node.
        this.values = decl.members;
    }

    @Override
    TypeInfo getDefaultSuperType() {
        return InternalTypeInfos.ENUM;
    }

    @Override
    public void resolveMembers(SymbolResolver symbols, Errors errors) {
        TypeInfo type = getDefiningType();
        // If the table rejects a constant, for example a second RED, the error is reported at that
        // constant's location and the loop goes on.
        for (Identifier value : values) {
            Result<FieldInfo> added = type.fields().add(StandardFieldInfo.builder()
                    .setDefiningType(type)
                    .setName(value.getValue())
                    .setType(type)
                    .setModifiers(publicStatic(ModifierTypeInfos.FINAL))
                    .setLoc(value.getLoc())
                    .build());
            if (added.hasError()) {
                errors.markInvalid(this, value.getLoc(), added.getError());
            }
        }
        // values() returns a List of the enum type and valueOf(String) returns the enum type. Both
        // are public static and marked implicit.
        addStatic(TypeInfos.list(type), "values");
        addStatic(type, "valueOf", TypeInfos.STRING);
        // Called last. With no members, it only resolves the field table, which now holds the
        // constants.
        super.resolveMembers(symbols, errors);
    }

    /**
     * Each parameter type gets one parameter named "value", so values() has none and valueOf has
     * one.
     */
    private void addStatic(TypeInfo returnType, String name, TypeInfo... parameterTypes) {
        MethodInfo method = StandardMethodInfo.builder()
                .setDefiningType(getDefiningType())
                .setName(Identifiers.newIdentifier(name))
                .setParameters(Arrays.stream(parameterTypes).map(parameterType -> Parameter.builder()
                        .setDefiningType(getDefiningType()).setType(parameterType).setName("value").build())
                        .toArray(Parameter[]::new))
                .setReturnType(returnType)
                .setModifiers(publicStatic())
                .setGenerated(Generated.IMPLICIT)
                .build();
        getDefiningType().methods().add(method);
    }

    /**
     * Always PUBLIC and STATIC, plus any extra modifiers given, such as FINAL for the constant
     * fields.
     */
    private static ModifierGroup publicStatic(ModifierTypeInfo... more) {
        return ModifierGroup.builder().addModifiers(ModifierTypeInfos.PUBLIC, ModifierTypeInfos.STATIC)
                .addModifiers(more).build();
    }

    @Override
    public <T extends Scope> void traverse(AstVisitor<T> visitor, T scope) {
        if (visitor.visit(this, scope)) {
            traverseMembers(visitor, scope);
        }
        visitor.visitEnd(this, scope);
    }
}
