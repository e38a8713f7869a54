package apex.jorje.lsp.api.client;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

/**
 * The client as this server sees it: the standard client plus the server's own notifications.
 */
public interface ExtendedLanguageClient extends LanguageClient {
    /**
     * Sent after every full (re)indexing of the workspace, whether or not it succeeded.
     */
    @JsonNotification("indexer/doneIndexing")
    void doneIndexing();
}
