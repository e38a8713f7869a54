package apex.jorje.semantic.symbol.type.common;

import apex.jorje.semantic.symbol.type.ArgumentTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

import com.google.common.base.Equivalence;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TypeInfoUtil {
    /**
     * The implicit conversions between built-in types, from key to value.
     */
    private static final SetMultimap<BasicType, BasicType> WIDENING = ImmutableSetMultimap.<BasicType, BasicType>builder()
            .putAll(BasicType.INTEGER, BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL)
            .putAll(BasicType.LONG, BasicType.DOUBLE, BasicType.DECIMAL)
            .putAll(BasicType.DOUBLE, BasicType.DECIMAL)
            .putAll(BasicType.DECIMAL, BasicType.DOUBLE)
            .putAll(BasicType.ID, BasicType.STRING)
            .putAll(BasicType.STRING, BasicType.ID)
            .build();

    private TypeInfoUtil() {
    }

    /**
     * A type with no enclosing type is top-level.
     */
    public static boolean isTopLevel(TypeInfo type) {
        return type.getEnclosingType() == null;
    }

    public static boolean isInnerType(TypeInfo type) {
        return !isTopLevel(type);
    }

    /**
     * True when any type, or any argument of a generic one, is a placeholder.
     */
    public static boolean containsPlaceholders(List<TypeInfo> types) {
        // Checks nested arguments recursively, so Map<String, List<T>> counts. An empty list gives
        // false.
        return types.stream().anyMatch(t -> t instanceof ArgumentTypeInfo || containsPlaceholders(t.getTypeArguments()));
    }

    /**
     * The type followed by its super classes and interfaces, nearest first, each once.
     */
    public static List<TypeInfo> hierarchy(TypeInfo type) {
        List<TypeInfo> result = new ArrayList<>();
        // Types are compared by equivalence, not identity. An interface reached twice is kept
        // once, and a cycle ends.
        Set<Equivalence.Wrapper<TypeInfo>> seen = new HashSet<>();
        Deque<TypeInfo> toVisit = new ArrayDeque<>();
        toVisit.add(type);
        while (!toVisit.isEmpty()) {
            // Takes from the head, which keeps the order nearest first.
            TypeInfo current = toVisit.remove();
            if (seen.add(current.getEquivalenceWrapper())) {
                result.add(current);
                if (current.parents().superType() != null) {
                    toVisit.add(current.parents().superType());
                }
                toVisit.addAll(current.parents().immediateInterfaces());
            }
        }
        return result;
    }

    /**
     * Whether a value of one type may be used where the other is expected: the same type, Object,
     * null, a built-in widening (Integer to Long, Id to String, ...), a super type, an SObject for
     * SObject, or a collection whose arguments are assignable. Unresolved types fit anything, so
     * one error is not reported twice.
     */
    public static boolean isAssignable(TypeInfo from, TypeInfo to) {
        // Unresolved types are checked first, so nothing below runs on them.
        if (!from.isResolved() || !to.isResolved() || TypeInfoEquivalence.isEquivalent(from, to)
                || TypeInfoEquivalence.isEquivalent(to, TypeInfos.OBJECT) || from.getBasicType() == BasicType.NULL) {
            return true;
        }
        // For example, Integer to Decimal or Id to String; the reverse of Integer to Long is not
        // listed.
        if (WIDENING.containsEntry(from.getBasicType(), to.getBasicType())) {
            return true;
        }
        // When both types are generic, the answer comes from the arguments alone. The super types
        // are not searched.
        if (from instanceof GenericTypeInfo && to instanceof GenericTypeInfo) {
            return areArgumentsAssignable((GenericTypeInfo) from, (GenericTypeInfo) to);
        }
        // Any concrete SObject fits the generic SObject.
        if (from.getBasicType() == BasicType.SOBJECT && TypeInfoEquivalence.isEquivalent(to, TypeInfos.SOBJECT)) {
            return true;
        }
        return hierarchy(from).stream().anyMatch(t -> TypeInfoEquivalence.isEquivalent(t, to));
    }

    /**
     * The same generic base and the same number of arguments, each assignable. List<Integer> fits
     * List<Long>, but List<Integer> does not fit Set<Integer>.
     */
    private static boolean areArgumentsAssignable(GenericTypeInfo from, GenericTypeInfo to) {
        List<TypeInfo> fromArguments = from.getTypeArguments();
        List<TypeInfo> toArguments = to.getTypeArguments();
        if (!TypeInfoEquivalence.isEquivalent(from.getUnreifiedType(), to.getUnreifiedType())
                || fromArguments.size() != toArguments.size()) {
            return false;
        }
        for (int i = 0; i < fromArguments.size(); i++) {
            if (!isAssignable(fromArguments.get(i), toArguments.get(i))) {
                return false;
            }
        }
        return true;
    }
}
