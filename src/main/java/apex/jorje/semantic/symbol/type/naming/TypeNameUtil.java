package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.common.SfdcCalled;
import apex.jorje.semantic.common.iterable.LessStrings;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;

import com.google.common.base.Strings;
import com.google.common.collect.MoreLists;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Common type name operations.
 */
public class TypeNameUtil {

    /**
     * Matches only ArgumentTypeInfo instances.
     */
    public static final Predicate<TypeInfo> HAS_PLACEHOLDER = t -> t instanceof ArgumentTypeInfo;

    private TypeNameUtil() {}

    /**
     * Create the Apex name of {@code type} with the given arguments; the plain name is returned
     * when there are no arguments or they contain placeholders.
     */
    public static String createApexName(TypeNameProvider type, List<TypeInfo> arguments) {
        if (arguments.isEmpty() || TypeInfoUtil.containsPlaceholders(arguments)) {
            return type.getApexName();
        }
        // Uses no space after the comma, e.g. "Map<String,Integer>", the same delimiters
        // parseApexName reads.
        return createName(type, arguments, TypeInfo.TO_APEX_NAME, new StringJoiner(",", "<", ">"));
    }

    /**
     * Create the bytecode name of {@code type} with the given arguments; the plain name is returned
     * when there are no arguments or they contain placeholders.
     */
    public static String createBytecodeName(TypeNameProvider type, List<TypeInfo> arguments) {
        if (arguments.isEmpty() || TypeInfoUtil.containsPlaceholders(arguments)) {
            return type.getBytecodeName();
        }
        // Produces e.g. "Map$$lString$$cInteger$$r". These delimiters must stay the same as those
        // given to parseBytecodeName.
        return createName(type, arguments, TypeInfo.TO_BYTECODE_NAME, new StringJoiner("$$c", "$$l", "$$r"));
    }

    /**
     * Create a bytecode name from component parts.
     */
    @SfdcCalled
    public static String createBytecodeName(String type, String... arguments) {
        return createBytecodeName(type, MoreLists.asImmutableList(arguments));
    }

    /**
     * Create a bytecode name from component parts.
     */
    public static String createBytecodeName(String type, List<String> arguments) {
        // With no arguments the bare type is returned, never an empty "$$l$$r".
        if (arguments.isEmpty()) {
            return type;
        }
        String generics = LessStrings.toString(arguments, new StringJoiner("$$c", "$$l", "$$r"));
        return type + generics;
    }

    /**
     * nameFn renders both the type and every argument, so the whole name uses a single notation.
     */
    private static String createName(
            TypeNameProvider type, List<TypeInfo> arguments, Function<TypeNameProvider, String> nameFn, StringJoiner joiner) {
        String generics = LessStrings.toString(arguments, nameFn, joiner);
        return nameFn.apply(type) + generics;
    }

    /**
     * Create a type signature from a bytecode name.
     */
    public static String createTypeSignature(String bytecodeName) {
        assert !Strings.isNullOrEmpty(bytecodeName): "no bytecode name";
        // JVM reference descriptor: "ns/Foo" becomes "Lns/Foo;".
        return "L" + bytecodeName + ";";
    }

    /**
     * Convert a namespace/name to a fully-qualified internal type name.
     */
    public static String toNamespace(Namespace namespace, String name) {
        if (Strings.isNullOrEmpty(name)) {
            throw new IllegalArgumentException("typeName is null or empty");
        }
        // '/' is the namespace separator that BytecodeNameSplitter reads, so namespace "ns" and
        // name "Foo" give "ns/Foo".
        return Namespace.isEmptyOrNull(namespace) ? name : namespace.toString() + "/" + name;
    }

    /**
     * The whole name must match and the "exception" suffix is case-insensitive. "MyException",
     * "FOOEXCEPTION" and "exception" itself all match, while "ExceptionHandler" does not.
     */
    private static final Pattern EXCEPTION = Pattern.compile(".*(?i)exception$");

    /**
     * Matches the type name against the ".*(?i)exception$" pattern, which is used to
     * strongly suggest the type is an exception.
     */
    public static boolean isException(String name) {
        return EXCEPTION.matcher(name).matches();
    }

}
