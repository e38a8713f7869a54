package apex.jorje.semantic.ast.expression;

import apex.jorje.semantic.symbol.resolver.SymbolResolver;
import apex.jorje.semantic.symbol.type.TypeInfo;
import apex.jorje.services.I18nSupport;

/**
 * The message for a name that resolves to no variable.
 */
public final class VariableErrorMessageOverride {

    private VariableErrorMessageOverride() {
    }

    /**
     * Names the type searched when it is not the type the reference is written in.
     */
    public static String get(SymbolResolver symbols, TypeInfo definingType, TypeInfo startType, String name) {
        // This compares by identity, so an equal but distinct startType still gets the qualified
        // form. For example, startType Foo and name bar give Foo.bar.
        return startType == null || startType == definingType
                ? I18nSupport.getLabel("variable.does.not.exist", name)
                : I18nSupport.getLabel("variable.does.not.exist", startType + "." + name);
    }
}
