/*
 * Builds the method table of a built-in type through chained calls, each adding one method made by
 * the same private builder. Every method gets the type as its defining type, parameters named by
 * position, and the IMPLICIT origin. build() returns the table itself, not a copy, so calls made
 * after it still add to that same table.
 */
package apex.jorje.semantic.symbol.member.method;

import apex.jorje.data.Identifiers;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.ast.modifier.ModifierGroup;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Optional;

/**
 * Writes the method table of a built-in type.
 */
public final class BuiltInMethodTable {
    private final TypeInfo type;
    /**
     * Each BuiltInMethodTable starts with its own empty table.
     */
    private final MethodTable table = new StandardMethodTable();

    private BuiltInMethodTable(TypeInfo type) {
        this.type = type;
    }

    public static BuiltInMethodTable of(TypeInfo type) {
        return new BuiltInMethodTable(type);
    }

    public BuiltInMethodTable method(TypeInfo returnType, String name, TypeInfo... parameterTypes) {
        return add(builder(name, parameterTypes).setReturnType(returnType));
    }

    public BuiltInMethodTable staticMethod(TypeInfo returnType, String name, TypeInfo... parameterTypes) {
        return add(builder(name, parameterTypes).setReturnType(returnType)
                .setModifiers(ModifierGroup.builder().addModifiers(ModifierTypeInfos.STATIC).build()));
    }

    public BuiltInMethodTable constructor(TypeInfo... parameterTypes) {
        // The constructor's name is the type's Apex name, and the empty return type marks it as a
        // constructor returning void.
        return add(builder(type.getApexName(), parameterTypes).setReturnType(Optional.empty()));
    }

    public MethodTable build() {
        return table;
    }

    private BuiltInMethodTable add(StandardMethodInfo.Builder method) {
        // The Result from table.add is not checked, so a method whose signature matches one
        // already added is left out without notice.
        table.add(method.build());
        return this;
    }

    private StandardMethodInfo.Builder builder(String name, TypeInfo... parameterTypes) {
        Parameter[] parameters = new Parameter[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // Parameters are named by position, so three types give param0, param1 and param2.
            parameters[i] = Parameter.builder().setDefiningType(type).setName("param" + i)
                    .setType(parameterTypes[i]).build();
        }
        return StandardMethodInfo.builder()
                .setDefiningType(type)
                .setName(Identifiers.newIdentifier(name))
                .setParameters(parameters)
                .setGenerated(Generated.IMPLICIT);
    }
}
