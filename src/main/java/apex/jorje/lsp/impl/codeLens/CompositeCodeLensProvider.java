/*
 * Merges the code lenses of two providers into one list for a document: the test-run provider's
 * lenses come first, then the anonymous Apex ones, and each provider is called once per request
 * with the same params.
 */
package apex.jorje.lsp.impl.codeLens;

import apex.jorje.lsp.api.codeLenses.CodeLensProvider;

import com.google.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;

/**
 * The test lenses followed by the anonymous Apex lenses of a document.
 */
public class CompositeCodeLensProvider implements CodeLensProvider {
    private final List<CodeLensProvider> providers;

    @Inject
    public CompositeCodeLensProvider(ApexTestRunCodeLensesProvider testRunProvider,
            AnonymousApexCodeLensesProvider anonymousApexProvider) {
        // List.of fixes this order for every request and rejects a null provider with a
        // NullPointerException.
        this.providers = List.of(testRunProvider, anonymousApexProvider);
    }

    @Override
    public List<? extends CodeLens> provideCodeLenses(CodeLensParams params) {
        return providers.stream()
                .flatMap(provider -> provider.provideCodeLenses(params).stream())
                .collect(Collectors.toList());
    }
}
