package apex.jorje.semantic.symbol.visibility;

import apex.jorje.semantic.compiler.sfdc.AccessEvaluator;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Whether a type may be named from another. This program checks no access rules, so every type is
 * visible.
 */
public final class Visibility {

    private Visibility() {
    }

    /**
     * Every argument is ignored, so generic arguments are never checked either.
     */
    public static boolean isTypeVisible(AccessEvaluator accessEvaluator, TypeInfo referencingType, TypeInfo type,
            ReferencedFromTestMethod referencedFromTestMethod, CheckGenericTypeArguments checkGenericTypeArguments) {
        return true;
    }

    public enum ReferencedFromTestMethod {
        YES,
        NO;

        /**
         * For example, fromBoolean(false) is NO.
         */
        public static ReferencedFromTestMethod fromBoolean(boolean isTestMethod) {
            return isTestMethod ? YES : NO;
        }
    }

    public enum CheckGenericTypeArguments {
        YES,
        NO
    }
}
