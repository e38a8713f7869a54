package apex.jorje.lsp.impl.index.symbol;

import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.Version;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Optional;

/**
 * The details of a type read from the index. The index keeps no written parent names, and a user
 * source type is one from a project file rather than from the tools storage.
 */
public class VirtualCodeUnitDetails implements CodeUnitDetails {
    private final TypeInfo owner;
    private final SourceFile source;
    private final boolean isSourceBased;

    /**
     * @param source null when the type has no definition in the index
     */
    public VirtualCodeUnitDetails(TypeInfo owner, SourceFile source, boolean isSourceBased) {
        this.owner = owner;
        this.source = source;
        this.isSourceBased = isSourceBased;
    }

    @Override
    public String getName() {
        return AbstractTypeInfo.simpleName(owner.getApexName());
    }

    @Override
    public Version getVersion() {
        // A type without a source reports the current version.
        return source == null ? Version.CURRENT : source.getVersion();
    }

    @Override
    public SourceFile getSource() {
        return source;
    }

    @Override
    public Optional<TypeRef> getSuperTypeRef() {
        // The index keeps no written parent names, so this is always empty, and so is the
        // interface list below. The parents cannot be read from here.
        return Optional.empty();
    }

    @Override
    public Collection<TypeRef> getInterfaceTypeRefs() {
        return ImmutableList.of();
    }

    @Override
    public boolean isUserSourced() {
        // Comes from the constructor flag, not from the source.
        return isSourceBased;
    }
}
