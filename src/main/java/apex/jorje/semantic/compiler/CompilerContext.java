/*
 * Holds the SymbolResolver that the stages of one compilation share; only code in this package can
 * create one.
 */
package apex.jorje.semantic.compiler;

import apex.jorje.semantic.symbol.resolver.SymbolResolver;

/**
 * What the stages of one compilation share.
 */
public final class CompilerContext {
    private final SymbolResolver symbolResolver;

    CompilerContext(SymbolResolver symbolResolver) {
        this.symbolResolver = symbolResolver;
    }

    public SymbolResolver getSymbolResolver() {
        return symbolResolver;
    }
}
