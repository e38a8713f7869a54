/*
 * Drives a ParentTableVisitor over a class or interface declaration. It visits the declaration
 * itself first, then its written super class, then each written interface in source order. Each
 * written TypeRef is paired with the resolved TypeInfo. A visit that returns false ends the walk
 * at once. Written interfaces and resolved interfaces come from separate lists, so they are
 * matched by simple name.
 */
package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.semantic.ast.compilation.Compilation;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.compilation.UserInterface;
import apex.jorje.semantic.symbol.type.AbstractTypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfo;

import com.google.common.collect.Iterables;

import java.util.Optional;

/**
 * Walks the extends and implements clauses of a declaration, each written type with the type it
 * resolved to. Types that did not resolve are left out.
 */
public final class ParentTableUtil {
    private ParentTableUtil() {
    }

    public static void walkUserClassParentTable(UserClass node, ParentTableVisitor visitor) {
        walk(node, visitor);
    }

    public static void walkInterfaceParentTable(UserInterface node, ParentTableVisitor visitor) {
        walk(node, visitor);
    }

    private static void walk(Compilation node, ParentTableVisitor visitor) {
        final TypeInfo type = node.getDefiningType();
        // A false here skips the parent clauses entirely, including the super type.
        if (!visitor.visit(node)) {
            return;
        }
        final Optional<TypeRef> superTypeRef = type.getCodeUnitDetails().getSuperTypeRef();
        final TypeInfo superType = type.parents().superType();
        // Needs both an extends clause in the source and a resolved super type. If either is
        // missing, the super type is skipped and the walk goes on to the interfaces.
        if (superTypeRef.isPresent() && superType != null && !visitor.visit(superTypeRef.get(), superType)) {
            return;
        }
        for (TypeRef interfaceRef : type.getCodeUnitDetails().getInterfaceTypeRefs()) {
            // For each written name, the resolved interfaces are searched and the first whose
            // simple name matches, ignoring case, is taken. For "implements A.B" that is the
            // interface named B.
            final Optional<TypeInfo> implemented = type.parents().immediateInterfaces().stream()
                    .filter(candidate -> namedBy(interfaceRef, candidate)).findFirst();
            if (implemented.isPresent() && !visitor.visit(interfaceRef, implemented.get())) {
                return;
            }
        }
    }

    /**
     * Whether the last written name is the type's own name ("Outer.Inner" for "Inner").
     */
    private static boolean namedBy(TypeRef typeRef, TypeInfo type) {
        // An empty name list yields null, which counts as no match.
        final Identifier last = Iterables.getLast(typeRef.getNames(), null);
        return last != null && AbstractTypeInfo.simpleName(type.getApexName()).equalsIgnoreCase(last.getValue());
    }
}
