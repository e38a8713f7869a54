/*
 * Builds method signatures from a name, a return type and varargs parameter types, always leaving
 * the defining type null.
 */
package apex.jorje.semantic.symbol.member.method.signature;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Arrays;

public final class SignatureFactory {

    private SignatureFactory() {
    }

    /**
     * A signature with no defining type.
     */
    public static Signature create(String name, TypeInfo returnType, TypeInfo... parameterTypes) {
        // The parameter list is backed by the varargs array, so its size is fixed.
        return new Signature(null, name, returnType, Arrays.asList(parameterTypes));
    }
}
