package apex.jorje.lsp.api.index.converter;

import apex.jorje.lsp.impl.index.converter.TypeInfoConverter;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;

/**
 * Makes the converters that write types into the index; use them under the write lock.
 */
public interface ConverterFactory {
    /**
     * Each converter is bound to the one resource file given here.
     */
    TypeInfoConverter createTypeInfoConverter(ApexResourceFile resourceFile);
}
