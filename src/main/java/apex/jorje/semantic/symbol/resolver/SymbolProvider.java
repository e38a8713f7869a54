package apex.jorje.semantic.symbol.resolver;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Supplies the types that are neither built in nor compiled together: the standard library, the
 * rest of the workspace, SObjects and the organisation's dynamic types.
 */
public interface SymbolProvider {
    /**
     * The type of that (Apex or bytecode) name, or null.
     */
    TypeInfo find(SymbolResolver symbols, TypeInfo referencingType, String fullName);

    /**
     * Takes the resolver and a namespace, as getFlowInterviewType does; getSObjectType takes only
     * the referencing type and the name.
     */
    TypeInfo getVfComponentType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace, String name);

    TypeInfo getFlowInterviewType(SymbolResolver symbols, TypeInfo referencingType, Namespace namespace,
            String name);

    TypeInfo getSObjectType(TypeInfo referencingType, String name);

    TypeInfo getAggregateResultType(TypeInfo referencingType);

    String getPageReference(TypeInfo referencingType, String name);

    boolean hasLabelField(TypeInfo referencingType, Namespace namespace, String name);

    String getQuickAction(TypeInfo referencingType, String entity, String name);

    boolean isDynamicTypeNamespace(String namespace);

    /**
     * The overload that also names a module; the one-argument form checks the namespace alone.
     */
    boolean isDynamicTypeNamespace(String namespace, String module);
}
