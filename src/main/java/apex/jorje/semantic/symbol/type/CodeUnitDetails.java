package apex.jorje.semantic.symbol.type;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.services.Version;

import java.util.Collection;
import java.util.Optional;

/**
 * What is known about the source a type was declared in.
 */
public interface CodeUnitDetails {
    /**
     * The type's own name, without namespace or enclosing type.
     */
    String getName();

    Version getVersion();

    /**
     * Null for built-in types and types missing from the index.
     */
    SourceFile getSource();

    /**
     * Empty when no superclass is written, as in the details AbstractTypeInfo makes by default,
     * which also have no interface refs.
     */
    Optional<TypeRef> getSuperTypeRef();

    Collection<TypeRef> getInterfaceTypeRefs();

    /**
     * True for types written by the user, which may be renamed.
     */
    boolean isUserSourced();
}
