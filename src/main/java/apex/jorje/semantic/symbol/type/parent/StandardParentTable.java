/*
 * Mutable holder of a type's super class and interfaces, filled in by the two resolve calls and
 * read back through the accessors.
 */
package apex.jorje.semantic.symbol.type.parent;

import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class StandardParentTable implements ParentTable {
    /**
     * Null until resolveSuperTypes runs, and still null if it is given null.
     */
    private TypeInfo superType;
    /**
     * Starts empty, so immediateInterfaces returns an empty list, not null, before resolution.
     */
    private List<TypeInfo> interfaces = ImmutableList.of();

    @Override
    public TypeInfo superType() {
        return superType;
    }

    @Override
    public Collection<TypeInfo> immediateInterfaces() {
        return interfaces;
    }

    @Override
    public void resolveSuperTypes(TypeInfo superType) {
        this.superType = superType;
    }

    @Override
    public void resolveInterfaces(List<TypeInfo> interfaces) {
        this.interfaces = ImmutableList.copyOf(interfaces);
    }
}
