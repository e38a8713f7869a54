package apex.jorje.semantic.bcl;

import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Runtime methods the emitter calls. Emission is not done by this program; only the names are
 * carried.
 */
public final class SObjectEmitMethods {

    private SObjectEmitMethods() {
    }

    /**
     * Named on the type's own bytecode name, so each SObject type gets its own method.
     */
    public static AsmMethod initializationCompleted(TypeInfo type) {
        return AsmMethod.builder().setDefiningTypeName(type.getBytecodeName()).setName("initializationCompleted").build();
    }
}
