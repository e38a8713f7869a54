package apex.jorje.lsp.impl.utils;

import apex.jorje.data.Location;
import apex.jorje.semantic.symbol.type.TypeInfo;

/**
 * Receives each written name of a type with the type it denotes.
 */
public interface TypeUsageSiteProcessor {
    /**
     * refName is the name as written and loc is where that name is written. The last name is
     * reported first.
     */
    void processSite(String refName, TypeInfo type, Location loc);
}
