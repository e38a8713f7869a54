/*
 * Turns a compiler FieldInfo into an indexed field record attached to its owning type. addField
 * copies the name, modifiers and member kind, and resolves the field's type through the shared
 * TypeIdConverter. For sObject fields it also marks the primary key and picks a category. The
 * private helpers exist only to work out that category.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.impl.index.node.ApexField;
import apex.jorje.lsp.impl.index.node.ApexType;
import apex.jorje.lsp.impl.index.node.ApexTypeId;
import apex.jorje.lsp.impl.index.node.SObjectField;
import apex.jorje.semantic.ast.modifier.Modifier;
import apex.jorje.semantic.symbol.member.variable.FieldInfo;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.type.GenericTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableSet;

import java.util.List;

final class FieldConverter {
    private static final String ID_FIELD_NAME = "id";
    /**
     * Compared against the candidate name after lower-casing it, so "String", "string" and
     * "STRING" all match.
     */
    private static final ImmutableSet<String> predefinedApexTypes;

    static {
        predefinedApexTypes = ImmutableSet.of("blob", "boolean", "date", "datetime", "decimal", "double", "id", "integer", "long", "object", "sobject", "string", "time", "location", "address");
    }

    private final TypeIdConverter idConverter;

    FieldConverter(TypeIdConverter idConverter) {
        this.idConverter = idConverter;
    }

    /**
     * An SObjectField is built exactly when isSObject is true, which is the only case in which the
     * two casts below are reached.
     */
    void addField(FieldInfo fieldInfo, ApexType owner, boolean isSObject) {
        ApexField field = isSObject ? new SObjectField(owner) : new ApexField(owner);
        field.setFieldName(fieldInfo.getName());
        List<Modifier> modifiers = fieldInfo.getModifiers().copy().getModifiers();
        field.setModifiers(TypeInfoConverter.stringifyModifiers(modifiers));
        field.setMemberType(fieldInfo.getMemberType().toString());
        ApexTypeId type = idConverter.getOrCreateTypeId(fieldInfo.getType());
        if (isSObject) {
            ((SObjectField)field).setIsPrimaryKey(isPrimaryKey(fieldInfo));
            ((SObjectField)field).setCategory(getCategory(fieldInfo).getValue());
        }
        field.setType(type);
    }

    private boolean isPrimaryKey(FieldInfo field) {
        // The check ignores case, so a field named Id or ID is the primary key and no other name
        // is.
        return field.getName().equalsIgnoreCase(ID_FIELD_NAME);
    }

    private boolean isPredefinedFieldType(String fieldType) {
        return predefinedApexTypes.contains(fieldType.toLowerCase());
    }

    private boolean isPossibleAggregateList(TypeInfo fieldType) {
        // True only for a generic whose unreified type is named list, in any case, with exactly
        // one type argument; a Map has two arguments and fails here.
        return ((fieldType.getTypeArguments().size() == 1) && (fieldType instanceof GenericTypeInfo)
                && (((GenericTypeInfo) fieldType).getUnreifiedType().getApexName().equalsIgnoreCase("list")));
    }

    private String getListTypeParameter(TypeInfo fieldType) {
        return fieldType.getTypeArguments().get(0).getApexName();
    }

    /**
     * For example, List<Contact> is a one-argument list of a type that isn't predefined, so it
     * gives AGGREGATE, while List<String> gives REGULAR. A plain Account gives FOREIGN_KEY and a
     * plain Decimal gives REGULAR. Any other type, such as a Map, is judged by its own Apex name.
     */
    private SObjectFieldInfo.Category getCategory(FieldInfo field) {
        TypeInfo fieldType = field.getType();
        if (isPossibleAggregateList(fieldType)) {
            String targetType = getListTypeParameter(fieldType);
            return isPredefinedFieldType(targetType) ? SObjectFieldInfo.Category.REGULAR : SObjectFieldInfo.Category.AGGREGATE;
        }
        return isPredefinedFieldType(fieldType.getApexName()) ? SObjectFieldInfo.Category.REGULAR : SObjectFieldInfo.Category.FOREIGN_KEY;
    }
}
