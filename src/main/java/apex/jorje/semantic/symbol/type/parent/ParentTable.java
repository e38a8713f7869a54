package apex.jorje.semantic.symbol.type.parent;

import apex.jorje.semantic.symbol.type.TypeInfo;

import java.util.Collection;
import java.util.List;

/**
 * The super class and the directly implemented (or, for interfaces, extended) interfaces of a
 * type, set once the type's header is resolved.
 */
public interface ParentTable {
    /**
     * Null when the type extends nothing.
     */
    TypeInfo superType();

    /**
     * Interfaces that come through a super class are not included.
     */
    Collection<TypeInfo> immediateInterfaces();

    /**
     * Null records that the type extends nothing.
     */
    void resolveSuperTypes(TypeInfo superType);

    void resolveInterfaces(List<TypeInfo> interfaces);
}
