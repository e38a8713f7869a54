package apex.jorje.lsp.impl.symbols;

import apex.jorje.semantic.compiler.Namespaces;
import apex.jorje.semantic.symbol.type.StandardTypeInfoImpl;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.semantic.symbol.type.naming.TypeNameFactory;

/**
 * The roots of the Apex class and exception hierarchies, indexed with the built-in types. Walks up
 * a hierarchy stop at them.
 */
public final class ApexStandardTypeInfos {
    /**
     * These roots are built with only names and namespace set, under the System namespace.
     */
    public static final TypeInfo APEX_OBJECT = root("ApexBaseClass");
    public static final TypeInfo APEX_EXCEPTION = root("ApexBaseException");

    private ApexStandardTypeInfos() {
    }

    private static TypeInfo root(String name) {
        // The Apex name is the System global name joined by a dot to the given name.
        return StandardTypeInfoImpl.builder()
                .setApexName(Namespaces.SYSTEM.getGlobal() + "." + name)
                .setBytecodeName(TypeNameFactory.createBytecodeName(Namespaces.SYSTEM, null, name))
                .setNamespace(Namespaces.SYSTEM)
                .build();
    }
}
