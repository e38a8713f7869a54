package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.TypeLookup;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedTypeInfo;
import apex.jorje.semantic.symbol.type.naming.TypeNameParser;
import apex.jorje.semantic.symbol.type.naming.TypeNameParser.TypeName;

import com.google.common.base.Splitter;

import java.util.stream.Collectors;

/**
 * Turns the type names stored in the index back into types.
 */
final class Lookups {
    private Lookups() {
    }

    /**
     * Looks the Apex name, generic arguments included, up as if written in the referencing type;
     * an unresolved type named by the bytecode name when it is not found.
     */
    static TypeInfo lookupByApexName(SymbolResolver symbolResolver, TypeInfo referencingType, String apexName,
            String bytecodeName) {
        // The name is parsed with its nested arguments, for example "Map<String, List<Integer>>".
        // Each dotted name is then split, so "Outer.Inner" gives ["Outer", "Inner"].
        final TypeInfo type = symbolResolver.lookupTypeInfo(referencingType,
                toTypeRef(TypeNameParser.parseApexName(apexName)));
        // Any unresolved result is replaced by an unresolved type that carries the stored bytecode
        // name.
        return type.isResolved() ? type : UnresolvedTypeInfo.create(bytecodeName);
    }

    private static TypeRef toTypeRef(TypeName typeName) {
        // The reference has no place in a source file, so it gets Locations.NONE.
        return TypeLookup.named(Locations.NONE, Splitter.on('.').splitToList(typeName.getName()),
                typeName.getArguments().stream().map(Lookups::toTypeRef).collect(Collectors.toList()));
    }
}
