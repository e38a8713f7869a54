package apex.jorje.semantic.symbol.type;

import apex.common.base.Initializers;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.member.method.BuiltInMethodTable;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;

/**
 * Types code cannot name but the compiler refers to.
 */
public final class InternalTypeInfos {
    /**
     * The type every enum extends.
     */
    public static final StandardTypeInfoImpl ENUM = StandardTypeInfoImpl.builder()
            .setApexName("Enum")
            .setNamespace(Namespaces.SYSTEM)
            .setMethods(Initializers.memoize(type -> BuiltInMethodTable.of(type)
                    .method(TypeInfos.STRING, "name")
                    .method(TypeInfos.INTEGER, "ordinal")
                    .build()))
            .build();
    /**
     * Equivalent to the standard library's System.Database class, which declares the members.
     */
    public static final StandardTypeInfoImpl DATABASE = StandardTypeInfoImpl.builder()
            .setApexName("Database")
            .setBytecodeName(TypeNameFactory.createBytecodeName(Namespaces.SYSTEM, null, "Database"))
            .setNamespace(Namespaces.SYSTEM)
            .build();
    /**
     * Shares the SObject parent table, so it has the same parents as SObject types. Its bytecode
     * name defaults to "AggregateResult", and its fields and methods stay empty.
     */
    public static final SObjectTypeInfo SOBJECT_AGGREGATE_RESULT = SObjectTypeInfo.builder()
            .setApexName("AggregateResult")
            .setNamespace(Namespaces.SYSTEM)
            .setBasicType(BasicType.SOBJECT)
            .setParents(SObjectTypeInfo.SHARED_PARENT_TABLE)
            .build();
    /**
     * The annotation that carries a type's additional compile information in its class file.
     */
    public static final StandardTypeInfoImpl SFDC_ADDITIONAL_TYPE = StandardTypeInfoImpl.builder()
            .setApexName("SfdcAdditionalType")
            .setBytecodeName("apex/SfdcAdditionalType")
            .setBasicType(BasicType.ANNOTATION)
            .build();

    private InternalTypeInfos() {
    }
}
