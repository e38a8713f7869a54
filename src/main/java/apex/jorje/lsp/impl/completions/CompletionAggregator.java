package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.completions.CompletionStrategy;

import com.google.inject.Inject;

import java.util.List;

import org.eclipse.lsp4j.CompletionItem;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public class CompletionAggregator implements CompletionStrategy {
    @Inject
    public CompletionAggregator() {
    }

    // Filled by issue 7
    @Override
    public List<CompletionItem> provideCompletions(TextDocumentPositionParams params) {
        return List.of();
    }
}
