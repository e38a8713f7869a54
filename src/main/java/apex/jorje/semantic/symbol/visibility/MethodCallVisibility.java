package apex.jorje.semantic.symbol.visibility;

import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The reasons a method may not be called from a type. This program checks no access rules, so
 * there are none.
 */
public final class MethodCallVisibility {

    private MethodCallVisibility() {
    }

    /**
     * Every argument is ignored. The empty list means the method may be called.
     */
    public static List<String> calculate(TypeInfo referencingType, AccessEvaluator accessEvaluator,
            Visibility.ReferencedFromTestMethod referencedFromTestMethod, MethodInfo method) {
        return ImmutableList.of();
    }
}
