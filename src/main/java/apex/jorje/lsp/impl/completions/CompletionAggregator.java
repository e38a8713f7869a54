/*
 * Runs the simple-type and qualified-type strategies for each request and joins their items in
 * that order, then drops any later item whose label repeats an earlier one, so on a clash the
 * simple-type strategy's item wins.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;

/**
 * The completion the server offers: every strategy's items, the first of each label kept.
 */
@Singleton
public class CompletionAggregator implements CompletionStrategy {
    private final List<CompletionStrategy> strategies;

    @Inject
    public CompletionAggregator(TypesCompletionStrategy types, QualifiedTypesCompletionStrategy qualifiedTypes) {
        // This order decides which duplicate survives dedup.
        this.strategies = List.of(types, qualifiedTypes);
    }

    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        return CompletionItemTransformer.dedup(strategies.stream()
                .flatMap(strategy -> strategy.provideCompletions(params).stream())
                .collect(Collectors.toList()));
    }
}
