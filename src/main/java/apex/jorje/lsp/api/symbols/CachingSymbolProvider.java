package apex.jorje.lsp.api.symbols;

import apex.jorje.semantic.symbol.resolver.SymbolProvider;

/**
 * A symbol provider that keeps the types it has built until they are invalidated.
 */
public interface CachingSymbolProvider extends SymbolProvider {
    /**
     * Drops the cached type of that name; the name is given in lower case.
     */
    void invalidate(String lowerCaseApexName);

    void invalidateAll();
}
