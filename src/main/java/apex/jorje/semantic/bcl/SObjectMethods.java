/*
 * Provides, as an initializer, the built-in method table declared on SObject: reading and writing
 * fields by name, following related records, isSet, addError and clone. The lambda ignores the
 * type it is given, so every SObject type that takes its methods from here gets a table with the
 * same content, declared on SObject rather than on itself.
 */
package apex.jorje.semantic.bcl;

import apex.common.base.Initializer;
import apex.common.base.Initializers;
import apex.jorje.semantic.symbol.member.method.BuiltInMethodTable;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfos;

/**
 * The methods every SObject type has, defined on SObject and shared by all SObject types.
 */
public final class SObjectMethods {
    /**
     * Each entry gives the return type, then the method name, then the parameter types; clone
     * takes no parameters.
     */
    private static final Initializer<MethodTable, TypeInfo> METHODS = Initializers.memoize(type -> BuiltInMethodTable
            .of(TypeInfos.SOBJECT)
            .method(TypeInfos.OBJECT, "get", TypeInfos.STRING)
            .method(TypeInfos.OBJECT, "put", TypeInfos.STRING, TypeInfos.OBJECT)
            .method(TypeInfos.SOBJECT, "getSObject", TypeInfos.STRING)
            .method(TypeInfos.list(TypeInfos.SOBJECT), "getSObjects", TypeInfos.STRING)
            .method(TypeInfos.BOOLEAN, "isSet", TypeInfos.STRING)
            .method(TypeInfos.VOID, "addError", TypeInfos.STRING)
            .method(TypeInfos.SOBJECT, "clone")
            .build());

    private SObjectMethods() {
    }

    public static Initializer<MethodTable, TypeInfo> get() {
        return METHODS;
    }
}
