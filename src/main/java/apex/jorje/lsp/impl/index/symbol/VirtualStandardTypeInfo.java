package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializers;
import apex.common.base.MoreStrings;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.ApexIndexer;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.TypeInfoCache;
import apex.jorje.semantic.ast.compilation.VirtualMethodsCreator;
import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.member.method.StandardMethodTable;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.StandardTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.parent.ParentTable;
import apex.jorje.semantic.symbol.type.parent.StandardParentTable;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Converts Apex ApexType tree, including nested classes, from the index into Apex semantic model
 *
 * @see StandardTypeInfo
 * @see VirtualMethodTableInitializer
 * @see VirtualFieldTableInitializer
 */
public class VirtualStandardTypeInfo extends AbstractTypeInfo implements StandardTypeInfo {
    private final VirtualCodeUnitDetails codeUnit;
    private final ApexTypeId typeId;
    /**
     * Kept so enclosing types can be built later with the same resolver and index provider.
     */
    private final Builder builder;

    /**
     * Cached after the first lookup; a type with no enclosing type is looked up again on each call
     * since null means not yet resolved.
     */
    private TypeInfo enclosingType;

    private VirtualStandardTypeInfo(Builder builder) {
        super(builder);
        this.builder = builder;
        this.typeId = builder.typeId;

        // No source file when the type is not in the index, because there is no URI to point at.
        SourceFile sourceFile = builder.uri != null ?
                new SourceFile.Builder()
                        .setKnownName(builder.uri)
                        .setNamespace(builder.namespace)
                        .setFileBased(typeId.getType().getFile().isFileBased())
                        .setTrusted(builder.typeId.getType().getFile().isFileBased())
                        .build() :
                null;

        this.codeUnit = new VirtualCodeUnitDetails(this,
                sourceFile,
                isSourceBased(builder.uri, builder.apexIndexProvider.get()));
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public ApexTypeId getTypeId() {
        return typeId;
    }

    @Override
    public TypeInfo getEnclosingType() {
        if (enclosingType != null) {
            return enclosingType;
        }

        // Uses the read lock of the type id's own database rather than the provider's.
        try (IReader ignored = typeId.getNd().acquireReadLock()) {
            ApexTypeId enclosingTypeId = typeId.getEnclosingType();
            if (enclosingTypeId != null) {
                // find the type info associated with this outer type's apex name
                String apexName = enclosingTypeId.getApexName().toString().toLowerCase();

                // Reusing a cached info keeps one instance per Apex name and avoids rebuilding
                // types.
                TypeInfo info = TypeInfoCache.getTypeInfo(apexName);
                enclosingType = info != null ?
                        // reuse the existing type info
                        info :
                        builder.createEnclosingType(enclosingTypeId);
            } else {
                enclosingType = null;
            }

            return enclosingType;
        }
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnit;
    }

    private boolean isSourceBased(String uri, ApexIndex apexIndex) {
        // Source based means a local file URI outside the tools storage path; a null URI is not
        // source based.
        return MoreStrings.startsWith(uri, ApexIndexer.SOURCE_BASED_TYPES_SCHEME) && !uri.contains(apexIndex.getToolsStoragePath().toString());
    }

	/**
	 * Builder for Apex class (including nested classes)
	 */
    public static class Builder
            extends AbstractTypeInfo.Builder<Builder, VirtualStandardTypeInfo> {
        private final Provider<ApexIndex> apexIndexProvider;
        private final SymbolResolver symbolResolver;

        private ApexTypeId typeId;
        // if the apex type node is null (the enclosing type may not exist in the index)
        // then we can't store off a location, so both of these are nullable
        private String uri;
        private Namespace namespace;

        /**
         * @param symbolResolver symbolResolver
         * @param apexIndexProvider apexIndexProvider
         */
        public Builder(SymbolResolver symbolResolver, Provider<ApexIndex> apexIndexProvider) {
            this.symbolResolver = symbolResolver;
            this.apexIndexProvider = apexIndexProvider;
        }

        /**
         * Sets the index type id to build the Apex class from
         *
         * @param typeId ApexTypeId
         * @return Builder
         */
        public Builder setApexTypeId(ApexTypeId typeId) {
            this.typeId = typeId;
            return this;
        }

        @Override
        public VirtualStandardTypeInfo build() {
            try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
                final ApexType apexType = typeId.getType();
                // A null type means the id is only referenced, for example as a parent, and has no
                // definition in the index.
                if (apexType != null) {
                    uri = typeId.getType().getFile().getFilename().getString();
                    namespace = Namespaces.create(typeId.getApexNamespace().getString());
                    setApexName(typeId.getApexName().getString());
                    setBytecodeName(typeId.getBytecodeName().getString());
                    setUnitType(unitTypeFrom(typeId.getType().getUnitType().getString()));
                    setNamespace(namespace);
                    setModifiers(Modifiers.toModifierGroup(typeId.getType().getModifiers().getString()));
                    // Filled once this info is cached, so a cycle of parents ends at the cache.
                    setParents(new StandardParentTable());
                    setFields(Initializers.memoize(new VirtualFieldTableInitializer(symbolResolver, apexIndexProvider, typeId.getType())));
                    // Methods, like fields, are built lazily on first access and memoized.
                    setMethods(Initializers.memoize(new VirtualMethodTableInitializer(symbolResolver, apexIndexProvider, typeId.getType())));
                    setVirtualMethods(new StandardMethodTable());
                } else {
                    // the apex type node is null when the type doesn't exist in the index
                    uri = null;
                    setApexName(typeId.getApexName().getString());
                    setBytecodeName(typeId.getBytecodeName().getString());
                    setUnitType(UnitType.CLASS);
                    // A placeholder for a type missing from the index: a global virtual class with
                    // no parents, fields or methods, so references to it still resolve.
                    setModifiers(Modifiers.toModifierGroup("virtual global"));
                    ParentTable emptyTable = new StandardParentTable();
                    // Both parent lists must be resolved, even when empty, before the table is
                    // used.
                    emptyTable.resolveSuperTypes(null);
                    emptyTable.resolveInterfaces(Collections.emptyList());
                    setParents(emptyTable);
                    setBasicType(BasicType.APEX_OBJECT);
                    setFields(new StandardFieldTable());
                    setMethods(new StandardMethodTable());
                }

                // Must come after every setter, as the constructor reads uri and namespace from
                // this builder.
                VirtualStandardTypeInfo info = new VirtualStandardTypeInfo(this);

                // cache the type info before we do anything with it. This prevents
                // creation of too many info's as well as infinite recursion
                TypeInfoCache.addTypeInfo(info);
                if (apexType != null) {
                    createParentTable(info.parents());
                }

                // Errors from creating virtual methods are gathered here and then dropped, so a
                // bad type still yields an info.
                Multimap<TypeInfo, CompilationException> errorsMap = ArrayListMultimap.create();

                // add virtual methods now
                VirtualMethodsCreator.create(errorsMap, symbolResolver, info);

                // errors collected in errorsMap are ignored
                return info;
            }
        }

        private TypeInfo createEnclosingType(ApexTypeId enclosingTypeId) {
            return enclosingTypeId != null ?
                    new Builder(symbolResolver, apexIndexProvider).setApexTypeId(enclosingTypeId).buildResolved() :
                    null;
        }

        Provider<ApexIndex> getApexIndexProvider() {
            return apexIndexProvider;
        }

        private ParentTable createParentTable(ParentTable parentTable) {
            // null when the type has no superclass
            ApexTypeId parentId = typeId.getParent();
            TypeInfo parentInfo = null;
            if (parentId != null) {
                // Parents are built, or taken from the cache, while this build holds the read
                // lock, so a chain of superclasses builds recursively; the cache entry added
                // before the parents are resolved stops cycles there.
                parentInfo = getOrCreateTypeInfo(parentId);
            }
            parentTable.resolveSuperTypes(parentInfo);

            List<ApexTypeId> interfaces = typeId.getInterfaces();
            List<TypeInfo> interfaceInfos = new ArrayList<>();
            // Order of interfaces follows the index order.
            for (ApexTypeId interfaceId : interfaces) {
                interfaceInfos.add(getOrCreateTypeInfo(interfaceId));
            }
            parentTable.resolveInterfaces(interfaceInfos);

            return parentTable;
        }

        private TypeInfo getOrCreateTypeInfo(ApexTypeId typeId) {
            final String apexName = typeId.getApexName().toString().toLowerCase();
            final TypeInfo existingTypeInfo = TypeInfoCache.getTypeInfo(apexName);

            // Looked up by lowercased Apex name, the same key used when enclosing types are
            // resolved.
            return existingTypeInfo != null ? existingTypeInfo :
                    new VirtualStandardTypeInfo.Builder(symbolResolver, apexIndexProvider).setApexTypeId(typeId).buildResolved();
        }

        private UnitType unitTypeFrom(String unitType) {
            return UnitType.valueOf(unitType);
        }
    }
}
