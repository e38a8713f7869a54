package apex.jorje.semantic.symbol.type.naming;

import apex.jorje.semantic.compiler.Namespace;
import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.UnitType;

/**
 * The names of declared types. An inner type is named after its enclosing type ("Outer.Inner",
 * bytecode "Outer$Inner"); a top-level type of a namespace other than System carries it in its
 * Apex name ("ns.Name"); bytecode names of top-level types are "ns/Name". The unit type does not
 * change a name.
 */
public final class TypeNameFactory {

    private TypeNameFactory() {
    }

    /**
     * An enclosing type takes precedence, so an inner type never carries the namespace directly:
     * "Outer.Inner".
     */
    public static String createApexName(Namespace namespace, TypeInfo enclosingType, UnitType unitType, String name) {
        if (enclosingType != null) {
            return enclosingType.getApexName() + "." + name;
        }
        // An empty namespace or System leaves the bare name; otherwise the result is, for example,
        // "ns.Name".
        return Namespace.isEmptyOrNull(namespace) || Namespaces.SYSTEM.equals(namespace) ? name : namespace.getGlobal() + "." + name;
    }

    public static String createBytecodeName(Namespace namespace, TypeInfo enclosingType, String name) {
        // Nests through the enclosing bytecode name, so a doubly inner type is "A$B$C".
        return enclosingType != null ? enclosingType.getBytecodeName() + "$" + name
                : TypeNameUtil.toNamespace(namespace, name);
    }
}
