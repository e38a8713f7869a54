/*
 * Builds a prefix strategy for a cursor by turning the LSP line and character into a document
 * offset clamped to the document's end; a line outside the document reaches the caller as
 * BadLocationException.
 */
package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;

import com.google.inject.Singleton;

import org.eclipse.lsp4j.Position;

/**
 * Creates the activation strategies that tell completion strategies what was typed.
 */
@Singleton
public class CompletionActivationFactory {
    public PrefixCompletionActivationStrategy createPrefixBasedStrategy(Document doc, Position position)
            throws BadLocationException {
        return new PrefixCompletionActivationStrategy(doc, PrefixCompletionActivationStrategy.offsetOf(doc, position));
    }
}
