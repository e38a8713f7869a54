package apex.jorje.semantic.symbol.type;

import com.google.common.base.Equivalence;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Two types are the same type when their bytecode names are equal ignoring case; the bytecode
 * name of a generic type includes its arguments.
 */
public final class TypeInfoEquivalence extends Equivalence<TypeInfo> {
    /**
     * The only instance; the private constructor prevents others.
     */
    private static final TypeInfoEquivalence INSTANCE = new TypeInfoEquivalence();

    private TypeInfoEquivalence() {
    }

    public static TypeInfoEquivalence get() {
        return INSTANCE;
    }

    /**
     * Null-safe: two nulls are equivalent, one null is not.
     */
    public static boolean isEquivalent(TypeInfo left, TypeInfo right) {
        return INSTANCE.equivalent(left, right);
    }

    @SuppressWarnings("unchecked")
    public static <T extends TypeInfo> List<T> unwrapAll(Collection<Equivalence.Wrapper<TypeInfo>> wrappers) {
        // The cast is unchecked and erased. If a wrapper holds a type that is not a T, the
        // ClassCastException surfaces where the caller reads the element, not here.
        return wrappers.stream().map(wrapper -> (T) wrapper.get()).collect(Collectors.toList());
    }

    @Override
    protected boolean doEquivalent(TypeInfo left, TypeInfo right) {
        // Equivalence handles nulls before calling this, so both arguments are non-null. Names
        // differing only in case, e.g. "Foo" and "FOO", are one type.
        return left.getBytecodeName().equalsIgnoreCase(right.getBytecodeName());
    }

    @Override
    protected int doHash(TypeInfo type) {
        // The root locale keeps the hash independent of the JVM's default locale.
        return type.getBytecodeName().toLowerCase(Locale.ROOT).hashCode();
    }
}
