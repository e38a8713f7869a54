/*
 * Builds the field table of one indexed type when asked. get holds the index read lock while it
 * reads the type's ApexField nodes and turns each into a field info, using Lookups to resolve the
 * field's type from the owning TypeInfo and Modifiers for its modifiers. Each field info is added
 * to a table of the matching kind, and the table is then resolved. The type builders hand this
 * initializer to Initializers.memoize for their fields, so the work runs through get rather than
 * when the type info is built.
 */
package apex.jorje.lsp.impl.index.symbol;

import apex.common.base.Initializer;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.inject.Provider;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.internal.core.nd.IReader;

/**
 * Lazily creates list of ApexField nodes into semantic model
 */
final class VirtualFieldTableInitializer implements Initializer<FieldTable, TypeInfo> {

	/**
	 * Resolves each field's declared type relative to the owning type.
	 */
	private final SymbolResolver symbolResolver;
	/**
	 * Supplies the index whose read lock guards every node read in get.
	 */
	private final Provider<ApexIndex> apexIndexProvider;
	/**
	 * Index node whose fields are read; fixed for the life of this initializer.
	 */
	private final ApexType apexType;

	/**
	 * @param symbolResolver symbolResolver
	 * @param apexIndexProvider apexIndexProvider
	 * @param apexType apexType
	 */
	VirtualFieldTableInitializer(SymbolResolver symbolResolver, Provider<ApexIndex> apexIndexProvider, ApexType apexType) {
		this.symbolResolver = symbolResolver;
		this.apexIndexProvider = apexIndexProvider;
		this.apexType = apexType;
	}

	/**
	 * Static factory for the field table
	 * @param table FieldTable
	 * @param fields list of fields
	 * @return the resolved field table
	 */
	private static FieldTable create(FieldTable table, Iterable<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			// All fields are added before resolve runs, and any add that reports an error throws,
			// so no partial table is returned.
			table.add(field).throwIfError();
		}
		return table.resolve();
	}

	//create Apex field into semantic model
	private FieldInfo buildFieldInfo(ApexField field, TypeInfo parent) {
		// Plain fields carry only the defining type, name, resolved type and modifiers.
		return StandardFieldInfo.builder()
				.setDefiningType(parent)
				.setName(field.getFieldName().getString())
				.setType(Lookups.lookupByApexName(symbolResolver, parent, field.getType().getApexName().getString(), field.getType().getBytecodeName().getString()))
				.setModifiers(Modifiers.toModifierGroup(field.getModifiers().getString()))
				.build();
	}

	//create Apex SObject field into semantic model
	private FieldInfo buildSObjectFieldInfo(ApexField field, TypeInfo parent) {
		// The casts assume every field of an SObject type is an SObjectField node; the category
		// string must exactly match a Category constant name, or valueOf throws.
		return SObjectFieldInfo.builder()
				.setDefiningType(parent)
				.setName(field.getFieldName().getString())
				.setType(Lookups.lookupByApexName(symbolResolver, parent, field.getType().getApexName().getString(), field.getType().getBytecodeName().getString()))
				.setModifiers(Modifiers.toModifierGroup(field.getModifiers().getString()))
				.setCategory(SObjectFieldInfo.Category.valueOf(((SObjectField) field).getCategory()))
				.setPrimaryKey(((SObjectField) field).isPrimaryKey())
				.build();
	}

	@Override
	public FieldTable get(TypeInfo type) {
		// The read lock covers every node read and is released by try-with-resources even when
		// building a field throws.
		try (IReader ignored = apexIndexProvider.get().getNd().acquireReadLock()) {
			// Read once, so all fields of this type take the same branch and match the table
			// chosen below.
			boolean isSObject = apexType.isSObject();
			List<ApexField> fields = apexType.getFields();
			List<FieldInfo> fieldInfos = fields.stream().map(f -> isSObject ? buildSObjectFieldInfo(f, type) : buildFieldInfo(f, type)).collect(Collectors.toList());
			// The table kind matches the field info kind: an SObject table for SObject fields, a
			// standard table otherwise.
			FieldTable fieldTable = isSObject ? new VirtualSObjectFieldTable() : new StandardFieldTable();
			return VirtualFieldTableInitializer.create(fieldTable, fieldInfos);
		}
	}
}
