/*
 * Builds a fixed set of SObject types in the System namespace, each with a primary-key Id field of
 * type ID followed by the string fields named at creation. Every type built here shares the
 * SObject parent table and the SObject method table, allows every DML operation and is
 * triggerable. AGGREGATE_RESULT is taken from the internal types instead of being built here.
 * Field tables are supplied through a memoized initializer that receives the type, so the fields
 * can refer to their defining type.
 */
package apex.jorje.semantic.common;

import apex.common.base.Initializers;
import apex.jorje.semantic.bcl.DmlOperation;
import apex.jorje.semantic.bcl.SObjectMethods;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.variable.FieldTable;
import apex.jorje.semantic.symbol.member.variable.SObjectFieldInfo;
import apex.jorje.semantic.symbol.member.variable.StandardFieldTable;
import apex.jorje.semantic.symbol.type.BasicType;
import apex.jorje.semantic.symbol.type.InternalTypeInfos;
import apex.jorje.semantic.symbol.type.SObjectMetadata;
import apex.jorje.semantic.symbol.type.SObjectTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * SObject types known without the workspace's SObject classes, each with its Id and a few text
 * fields.
 */
public final class TestSObjectTypeInfos {
    /**
     * Account ends up with Id, Name, AccountNumber and Industry, all but Id typed as String.
     */
    public static final SObjectTypeInfo ACCOUNT = create("Account", "Name", "AccountNumber", "Industry");
    public static final SObjectTypeInfo AGGREGATE_RESULT = InternalTypeInfos.SOBJECT_AGGREGATE_RESULT;
    public static final SObjectTypeInfo USER = create("User", "Name", "Username", "Email");
    public static final SObjectTypeInfo BUSINESS_HOURS = create("BusinessHours", "Name");
    public static final SObjectTypeInfo USER_PREFERENCE = create("UserPreference", "Value");
    public static final SObjectTypeInfo USER_PROFILE_FEED = create("UserProfileFeed", "Body");
    public static final SObjectTypeInfo OPPORTUNITY = create("Opportunity", "Name", "StageName");
    public static final SObjectTypeInfo CASE = create("Case", "Subject", "Status");
    public static final SObjectTypeInfo NAME = create("Name", "Name");
    public static final SObjectTypeInfo CONTACT = create("Contact", "Name", "FirstName", "LastName", "Email");
    public static final SObjectTypeInfo KNOWLEDGE_ARTICLE_VERSION = create("KnowledgeArticleVersion", "Title");
    public static final SObjectTypeInfo LEAD = create("Lead", "Name", "Company", "Status");

    private TestSObjectTypeInfos() {
    }

    /**
     * The varargs array is captured by the field initializer, so the field table is built from it
     * only when that initializer runs, not when the type is created.
     */
    private static SObjectTypeInfo create(String name, String... textFields) {
        return SObjectTypeInfo.builder()
                .setApexName(name)
                .setNamespace(Namespaces.SYSTEM)
                .setBasicType(BasicType.SOBJECT)
                .setParents(SObjectTypeInfo.SHARED_PARENT_TABLE)
                .setMethods(SObjectMethods.get())
                .setFields(Initializers.memoize(type -> fields(type, textFields)))
                .setMetadata(SObjectMetadata.builder().setSupportedDml(DmlOperation.ALL).setTriggerable(true).build())
                .build();
    }

    /**
     * Id is added first, then the text fields in argument order; for example create("Case",
     * "Subject", "Status") yields Id, Subject, Status, with Id as the only primary key.
     */
    private static FieldTable fields(TypeInfo type, String... textFields) {
        FieldTable table = new StandardFieldTable();
        table.add(field(type, "Id", TypeInfos.ID).setPrimaryKey(true).build());
        for (String name : textFields) {
            table.add(field(type, name, TypeInfos.STRING).build());
        }
        return table.resolve();
    }

    /**
     * Every field is a regular field on the given type; callers add only the primary-key flag for
     * Id before building.
     */
    private static SObjectFieldInfo.Builder field(TypeInfo type, String name, TypeInfo fieldType) {
        return SObjectFieldInfo.builder().setDefiningType(type).setName(name).setType(fieldType)
                .setCategory(SObjectFieldInfo.Category.REGULAR);
    }
}
