/*
 * Gets one call for each open, change, close or save notification the client sends for a text
 * document; each method takes the lsp4j parameter object of one notification and returns nothing,
 * as notifications get no reply.
 */
package apex.jorje.lsp.api.document;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;

/**
 * Receives the client's text document notifications.
 */
public interface DocumentLifecycleHandler {
    void handleDidOpen(DidOpenTextDocumentParams params);

    void handleDidChange(DidChangeTextDocumentParams params);

    void handleDidClose(DidCloseTextDocumentParams params);

    void handleDidSave(DidSaveTextDocumentParams params);
}
