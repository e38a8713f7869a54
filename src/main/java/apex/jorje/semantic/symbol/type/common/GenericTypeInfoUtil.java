package apex.jorje.semantic.symbol.type.common;

import apex.jorje.data.Identifiers;
import apex.jorje.semantic.ast.member.Parameter;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.StandardMethodInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class GenericTypeInfoUtil {

    private GenericTypeInfoUtil() {
    }

    public static boolean isGenericType(TypeInfo type) {
        // Only reified types have arguments, so an unreified List is not generic by this test.
        return !type.getTypeArguments().isEmpty();
    }

    /**
     * The built-in collections may always have type arguments; other types only where the
     * organisation allows parameterised types.
     */
    public static boolean typeParametersAllowed(boolean hasApexParameterizedTypes, TypeInfo type) {
        // With the flag false, List<String> is still allowed while a user class with arguments is
        // not.
        return hasApexParameterizedTypes || type instanceof GenericTypeInfo;
    }

    /**
     * The unreified type of a generic type (List for List&lt;String&gt;), any other type itself.
     */
    public static TypeInfo getRootType(TypeInfo type) {
        return type instanceof GenericTypeInfo ? ((GenericTypeInfo) type).getUnreifiedType() : type;
    }

    /**
     * The type with each placeholder replaced by the argument at its position, also inside the
     * arguments of generic types.
     */
    public static TypeInfo substitute(TypeInfo type, List<TypeInfo> placeholders, List<TypeInfo> arguments) {
        // Matched with the placeholders' equals, not TypeInfoEquivalence. Arguments must be at
        // least as long as placeholders, or a match past its end throws.
        int index = placeholders.indexOf(type);
        if (index >= 0) {
            return arguments.get(index);
        }
        // Substitution recurses into arguments, so with placeholders [K, V] and arguments [String,
        // Integer], Map<K, List<V>> becomes Map<String, Integer> inside as Map<String,
        // List<Integer>>. An unreified generic has no arguments and is returned as is.
        if (type instanceof GenericTypeInfo && !type.getTypeArguments().isEmpty()) {
            return GenericTypeInfo.create((GenericTypeInfo) type, type.getTypeArguments().stream()
                    .map(argument -> substitute(argument, placeholders, arguments))
                    .collect(Collectors.toList()));
        }
        return type;
    }

    /**
     * A method of an unreified type as a method of the reified one: defined there, with the
     * placeholders in its parameter and return types replaced.
     */
    public static MethodInfo reify(MethodInfo method, TypeInfo reified, List<TypeInfo> placeholders,
            List<TypeInfo> arguments) {
        // Each parameter keeps its name but is redefined on the reified type, with its type
        // substituted.
        Parameter[] parameters = method.getParameters().stream()
                .map(parameter -> Parameter.builder()
                        .setDefiningType(reified)
                        .setName(parameter.getName())
                        .setType(substitute(parameter.getType(), placeholders, arguments))
                        .build())
                .toArray(Parameter[]::new);
        // Modifiers and the generated flag carry over unchanged. The name keeps the original
        // method's location, so errors point at the same place.
        StandardMethodInfo.Builder builder = StandardMethodInfo.builder()
                .setDefiningType(reified)
                .setName(Identifiers.newIdentifier(method.getLoc(), method.getName()))
                .setParameters(parameters)
                .setModifiers(method.getModifiers())
                .setGenerated(method.getGenerated());
        // A constructor has no return type to substitute, so it gets an empty one. Every other
        // method gets its return type substituted.
        return (method.isConstructor() ? builder.setReturnType(Optional.empty())
                : builder.setReturnType(substitute(method.getReturnType(), placeholders, arguments))).build();
    }
}
