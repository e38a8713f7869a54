/*
 * Builds the hover content for a position in a document.
 */
package apex.jorje.lsp.api.hover;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public interface HoverProvider {
    Hover provideHover(TextDocumentPositionParams params);
}
