/*
 * Routes the editor's open, change, close and save events to the document store, the indexer and
 * the diagnostics publisher in a fixed order. The store is updated first because the publisher
 * reads the document back from it, so publishing before storing would report on the old text.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.DocumentLifecycleHandler;
import apex.jorje.lsp.api.workspace.ApexDocumentService;
import apex.jorje.lsp.impl.diagnostics.DiagnosticsPublisher;
import apex.jorje.lsp.impl.index.ApexIndexer;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.net.URI;
import java.util.List;

import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.TextDocumentContentChangeEvent;

/**
 * Handles each document event in order: first the document store gets the client's text (the
 * sync is Full, so a change carries the whole text), then the indexer, then the diagnostics.
 */
@Singleton
public class CompositeDocumentLifecycleHandler implements DocumentLifecycleHandler {
    private final ApexDocumentService documentService;
    private final ApexIndexer apexIndexer;
    private final DiagnosticsPublisher diagnosticsPublisher;

    @Inject
    public CompositeDocumentLifecycleHandler(ApexDocumentService documentService, ApexIndexer apexIndexer,
            DiagnosticsPublisher diagnosticsPublisher) {
        this.documentService = documentService;
        this.apexIndexer = apexIndexer;
        this.diagnosticsPublisher = diagnosticsPublisher;
    }

    @Override
    public void handleDidOpen(DidOpenTextDocumentParams params) {
        final String uri = params.getTextDocument().getUri();
        documentService.store(URI.create(uri), params.getTextDocument().getText());
        apexIndexer.handleDidOpen(params);
        diagnosticsPublisher.publish(uri);
    }

    @Override
    public void handleDidChange(DidChangeTextDocumentParams params) {
        final String uri = params.getTextDocument().getUri();
        final List<TextDocumentContentChangeEvent> changes = params.getContentChanges();
        if (!changes.isEmpty()) {
            // Only the last change event is stored: under Full sync each event carries the whole
            // text, so the last one is the current content; an empty change list keeps the stored
            // text but still reindexes and republishes.
            documentService.store(URI.create(uri), changes.get(changes.size() - 1).getText());
        }
        apexIndexer.handleDidChange(params);
        diagnosticsPublisher.publish(uri);
    }

    @Override
    public void handleDidClose(DidCloseTextDocumentParams params) {
        // Closing drops the stored text, and no new diagnostics are published for the document.
        documentService.remove(URI.create(params.getTextDocument().getUri()));
        apexIndexer.handleDidClose(params);
    }

    @Override
    public void handleDidSave(DidSaveTextDocumentParams params) {
        // Saving leaves the store alone; the text saved is the one the last open or change already
        // stored.
        apexIndexer.handleDidSave(params);
        diagnosticsPublisher.publish(params.getTextDocument().getUri());
    }
}
