package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;

import java.util.List;

public final class SignatureEquivalence {

    private SignatureEquivalence() {
    }

    /**
     * True when the names are equal ignoring case and the parameter types are the same types in
     * the same order, whatever the defining and return types; so an override is equivalent to the
     * method it overrides.
     */
    public static boolean isEquivalent(Signature left, Signature right) {
        // Case is ignored, so foo(Integer) and FOO(Integer) are equivalent.
        if (!left.getName().equalsIgnoreCase(right.getName())) {
            return false;
        }
        List<TypeInfo> leftTypes = left.getParameterTypes();
        List<TypeInfo> rightTypes = right.getParameterTypes();
        // Checked before the loop, which indexes both lists by the left list's positions.
        if (leftTypes.size() != rightTypes.size()) {
            return false;
        }
        for (int i = 0; i < leftTypes.size(); i++) {
            if (!TypeInfoEquivalence.isEquivalent(leftTypes.get(i), rightTypes.get(i))) {
                return false;
            }
        }
        return true;
    }
}
