/*
 * Builds a semantic SObject type from an SObject entry in the index. The Builder must receive an
 * ApexTypeId before build, which reads names, unit type, namespace and modifiers from the index
 * under its read lock and then calls the private constructor. The constructor attaches fixed
 * SObject metadata and a code unit whose source file is named after the type's indexed file.
 * Fields come from a memoized VirtualFieldTableInitializer, while methods and the parent table are
 * the same SObject-wide values for every instance.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializers;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.utils.SfdxProjects;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.compiler.SourceFile;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.CodeUnitDetails;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.visitor.TypeInfoVisitor;

import com.google.inject.Provider;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Converts Apex SObject ApexType into Apex semantic SObjectTypeInfo
 *
 * @see SObjectTypeInfo
 */
public class VirtualSObjectTypeInfo extends SObjectTypeInfo {

    private final VirtualCodeUnitDetails codeUnit;

    /**
     * Only Builder.build calls this, after it has set uri and typeId, which the source file below
     * depends on.
     */
    private VirtualSObjectTypeInfo(Builder builder) {
        super(builder);
        // Every SObject built this way gets the same fixed metadata from its builder.
        this.metadata = builder.metadata;

        // The source file is named after the indexed file's name, and its file-based flag is
        // copied from the index file.
        SourceFile sourceFile = new SourceFile.Builder()
                .setKnownName(builder.uri)
                .setFileBased(builder.typeId.getType().getFile().isFileBased())
                .setTrusted(builder.typeId.getType().getFile().isFileBased())
                .build();

        this.codeUnit = new VirtualCodeUnitDetails(this, sourceFile, true);
    }

    @Override
    public CodeUnitDetails getCodeUnitDetails() {
        return codeUnit;
    }

    @Override
    public <T> T accept(TypeInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }
	
	/**
	 * Builder for Apex SObject ApexType
	 */
    public static class Builder extends AbstractTypeInfo.Builder<Builder, VirtualSObjectTypeInfo> {
        private final Provider<ApexIndex> apexIndexProvider;
        private final SymbolResolver symbolResolver;

        // temporary data container for this builder class
        private ApexTypeId typeId;
        /**
         * Set by build and read by the constructor, so it is only meaningful during build.
         */
        private String uri;

        /**
         * Fixed values: every DML operation supported, triggerable, not editable, not a platform
         * event, no union parent.
         */
        private final SObjectMetadata metadata = SObjectMetadata.builder()
                    .setSupportedDml(DmlOperation.ALL)
                    .setTriggerable(true)
                    .setCustomEntitySObjectType(SObjectMetadata.CustomEntitySObjectType.OTHER)
                    .setUnionParent(null)
                    .setCustomizableSetupEntity(false)
                    .setEditable(false)
                    .setPlatformEvent(false)
                    .build();

        /**
         * @param symbolResolver symbolResolver
         * @param apexIndexProvider apexIndexProvider
         */
        public Builder(SymbolResolver symbolResolver, Provider<ApexIndex> apexIndexProvider) {
            this.symbolResolver = symbolResolver;
            this.apexIndexProvider = apexIndexProvider;
        }
		
		/**
		 * Sets the index type id to build the SObject from
		 *
		 * @param typeId ApexTypeId
		 * @return Builder
		 */
        public Builder setApexTypeId(ApexTypeId typeId) {
            // Required before build; without it build fails with a NullPointerException at the
            // first typeId access.
            this.typeId = typeId;
            return this;
        }

        @Override
        public VirtualSObjectTypeInfo build() {
            // Every index read below, and the constructor call, happen while this read lock is
            // held.
            try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
                uri = typeId.getType().getFile().getFilename().getString();
                setApexName(typeId.getApexName().getString());
                setBytecodeName(typeId.getBytecodeName().getString());
                // The stored string must exactly name a UnitType constant, or valueOf throws.
                setUnitType(unitTypeFrom(typeId.getType().getUnitType().getString()));
                setNamespace(Namespaces.create(typeId.getApexNamespace().getString()));
                setNamespace(Namespaces.create(SfdxProjects.getNamespaceForSObject(uri)));
                // The stored modifiers are expected in lowercase, as toModifierGroup requires.
                setModifiers(Modifiers.toModifierGroup(typeId.getType().getModifiers().getString()));
                // all SObjects share one parent table
                setParents(SHARED_PARENT_TABLE);
                // Fields are not read here; the initializer takes its own read lock when it later
                // builds the table.
                setFields(Initializers.memoize(new VirtualFieldTableInitializer(symbolResolver, apexIndexProvider, typeId.getType())));
                // Every SObject gets the same SObject-wide method set rather than methods read
                // from the index.
                setMethods(SObjectMethods.get());
                setBasicType(BasicType.SOBJECT);

                return new VirtualSObjectTypeInfo(this);
            }
        }

        private UnitType unitTypeFrom(String unitType) {
            // Throws IllegalArgumentException for any name that is not a UnitType constant.
            return UnitType.valueOf(unitType);
        }

    }
}
