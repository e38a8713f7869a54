package apex.jorje.semantic.ast;

import apex.jorje.data.Identifiers;
import apex.jorje.data.Location;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.ast.TypeRefs;
import apex.jorje.semantic.exception.Errors;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnresolvedErrorCalculator;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Looks up the types written in the nodes.
 */
public final class TypeLookup {

    private TypeLookup() {
    }

    /**
     * A reference to a type no source names, such as the List of a list literal, at loc.
     */
    public static TypeRef named(Location loc, List<String> names, List<TypeRef> typeArguments) {
        // Every identifier gets the same loc, so any error on the name points there. For example,
        // names ["System", "List"] give two identifiers, both at loc.
        return new TypeRefs.ClassTypeRef(names.stream().map(name -> Identifiers.newIdentifier(loc, name))
                .collect(Collectors.toList()), typeArguments);
    }

    /**
     * The type the reference names, seen from the node's defining type. An unresolved type is
     * returned too, after it is reported at the reference and the node is marked invalid.
     */
    public static TypeInfo resolve(AstNode node, TypeRef typeRef, SymbolResolver symbols, Errors errors) {
        // The lookup is relative to the node's defining type, so the same reference can give
        // different results in different types.
        TypeInfo type = symbols.lookupTypeInfo(node.getDefiningType(), typeRef);
        if (!type.isResolved()) {
            // The error is placed at the reference, not at the node.
            errors.markInvalid(node, Locations.from(typeRef), UnresolvedErrorCalculator.getErrors(type));
        }
        // Callers must check isResolved to tell a failed lookup apart.
        return type;
    }
}
