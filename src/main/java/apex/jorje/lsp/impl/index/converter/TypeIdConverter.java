package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Finds or makes the index id of a type by its Apex name; a reified generic type such as
 * List&lt;String&gt; gets an id of its own, so its arguments can be read back.
 */
final class TypeIdConverter {
    private final ApexIndex apexIndex;

    TypeIdConverter(ApexIndex apexIndex) {
        this.apexIndex = apexIndex;
    }

    ApexTypeId getOrCreateTypeId(TypeInfo type) {
        // Namespace, Apex name and bytecode name together identify the id. A type already seen
        // gets its existing id instead of a new one.
        return apexIndex.getOrCreateApexTypeId(type.getNamespace(), type.getApexName(), type.getBytecodeName());
    }
}
