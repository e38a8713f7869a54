/*
 * Creates a type converter for a resource file, wiring it to a type id converter over the current
 * index.
 */
package apex.jorje.lsp.impl.index.converter;

import apex.jorje.lsp.api.index.converter.ConverterFactory;
import apex.jorje.lsp.impl.index.ApexIndex;
import apex.jorje.lsp.impl.index.node.ApexResourceFile;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class StandardConverterFactory implements ConverterFactory {
    private final Provider<ApexIndex> apexIndexProvider;

    @Inject
    public StandardConverterFactory(Provider<ApexIndex> apexIndexProvider) {
        this.apexIndexProvider = apexIndexProvider;
    }

    @Override
    public TypeInfoConverter createTypeInfoConverter(ApexResourceFile resourceFile) {
        // The index is taken from the provider on each call, not at construction, so creating the
        // factory does not open the index.
        return new TypeInfoConverter(resourceFile, new TypeIdConverter(apexIndexProvider.get()));
    }
}
