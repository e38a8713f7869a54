package apex.jorje.semantic.ast.compilation;

import apex.jorje.data.Locations;
import apex.jorje.semantic.exception.SemanticException;
import apex.jorje.semantic.symbol.member.method.MethodInfo;
import apex.jorje.semantic.symbol.member.method.MethodTable;
import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.ModifierTypeInfos;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.TypeInfoEquivalence;
import apex.jorje.semantic.symbol.type.UnitType;
import apex.jorje.semantic.symbol.type.common.TypeInfoUtil;
import apex.jorje.services.I18nSupport;
import apex.jorje.services.exception.CompilationException;

import com.google.common.collect.Multimap;

import java.util.Comparator;
import java.util.List;

/**
 * Fills a type's virtual method table with the methods it inherits from its super types and
 * interfaces without declaring them: from super classes, nearest first, then from interfaces. A class that is not abstract inherits no
 * abstract or interface method: each one is reported against the type.
 */
public final class VirtualMethodsCreator {

    private VirtualMethodsCreator() {
    }

    public static void create(Multimap<TypeInfo, CompilationException> errors, SymbolResolver symbols, TypeInfo type) {
        // Only a class without the abstract modifier counts as concrete. Interfaces and abstract
        // classes may leave inherited methods unimplemented.
        boolean concrete = type.getUnitType() == UnitType.CLASS && !type.getModifiers().has(ModifierTypeInfos.ABSTRACT);
        // The first element is left out of the sort and of the loop below, because the type's own
        // methods are checked through type.methods(). The sort runs on a subList view, so it
        // reorders this list in place and the list must be mutable. List.sort is stable, and false
        // orders before true, so super classes keep their nearest-first order ahead of the
        // interfaces.
        List<TypeInfo> hierarchy = TypeInfoUtil.hierarchy(type);
        // Super classes first, so that a method a super class has implements the interfaces' one.
        hierarchy.subList(1, hierarchy.size())
                .sort(Comparator.comparing(parent -> parent.getUnitType() == UnitType.INTERFACE));
        for (TypeInfo parent : hierarchy.subList(1, hierarchy.size())) {
            for (MethodInfo method : parent.methods().all()) {
                // A signature the type declares, or one it already took from an earlier parent, is
                // skipped. The first parent in sort order therefore wins. A nearer class's
                // implementation shadows an abstract method further up or an interface method, and
                // each signature is added and reported at most once.
                if (method.isConstructor() || declares(type.methods(), method) || declares(type.virtualMethods(), method)) {
                    continue;
                }
                // The method is added even when it is reported below.
                type.virtualMethods().add(method);
                if (concrete && (parent.getUnitType() == UnitType.INTERFACE
                        || method.getModifiers().has(ModifierTypeInfos.ABSTRACT))) {
                    // Errors are collected per type rather than thrown, and they carry no source
                    // location.
                    errors.put(type, new SemanticException(Locations.NONE,
                            I18nSupport.getLabel("method.not.implemented", method, type)));
                }
            }
        }
    }

    private static boolean declares(MethodTable table, MethodInfo method) {
        return table.get(method.getName()).stream().anyMatch(declared -> sameParameters(declared, method));
    }

    /**
     * Both methods already share a name through table.get. Return types are not compared. For
     * example, foo(Integer) and foo(Integer, String) differ by count, while two foo(Integer)
     * match.
     */
    private static boolean sameParameters(MethodInfo left, MethodInfo right) {
        List<TypeInfo> leftTypes = left.getParameterTypes();
        List<TypeInfo> rightTypes = right.getParameterTypes();
        if (leftTypes.size() != rightTypes.size()) {
            return false;
        }
        for (int i = 0; i < leftTypes.size(); i++) {
            if (!TypeInfoEquivalence.isEquivalent(leftTypes.get(i), rightTypes.get(i))) {
                return false;
            }
        }
        return true;
    }
}
