package apex.jorje.semantic.symbol.member.method;

import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.TypeInfos;

public final class MethodUtil {

    private MethodUtil() {
    }

    /**
     * False for a null method, a constructor and a void method.
     */
    public static boolean returnsNonVoid(MethodInfo method) {
        // Null is tested first, so the later calls never receive a null method.
        return method != null && !method.isConstructor()
                && !TypeInfoEquivalence.isEquivalent(method.getReturnType(), TypeInfos.VOID);
    }
}
