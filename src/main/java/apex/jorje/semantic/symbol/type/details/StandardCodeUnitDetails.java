/*
 * Holds the name, source file and declared parent references of one compiled type, and derives its
 * API version and user ownership from that source.
 */
package apex.jorje.semantic.symbol.type.details;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.services.Version;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Optional;

/**
 * Details of a type compiled from a source file, or of a built-in type when the source is null.
 * Sources that are not trusted are the user's own.
 */
public class StandardCodeUnitDetails implements CodeUnitDetails {
    private final String name;
    private final SourceFile source;
    private final Optional<TypeRef> superTypeRef;
    private final Collection<TypeRef> interfaceTypeRefs;

    public StandardCodeUnitDetails(String name, SourceFile source, Optional<TypeRef> superTypeRef,
            Collection<TypeRef> interfaceTypeRefs) {
        this.name = name;
        this.source = source;
        this.superTypeRef = superTypeRef;
        // Copied into an immutable list, so later changes to the caller's collection don't reach
        // these details and callers can't modify the returned one; Guava rejects a null collection
        // or null elements here.
        this.interfaceTypeRefs = ImmutableList.copyOf(interfaceTypeRefs);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Version getVersion() {
        // With no source file, the type is given the newest release, Version.CURRENT (V246),
        // instead of a file's own version.
        return source == null ? Version.CURRENT : source.getVersion();
    }

    @Override
    public SourceFile getSource() {
        return source;
    }

    @Override
    public Optional<TypeRef> getSuperTypeRef() {
        return superTypeRef;
    }

    @Override
    public Collection<TypeRef> getInterfaceTypeRefs() {
        return interfaceTypeRefs;
    }

    @Override
    public boolean isUserSourced() {
        // The null check comes first so that built-in types, which have no source, report false
        // instead of throwing.
        return source != null && !source.isTrusted();
    }
}
