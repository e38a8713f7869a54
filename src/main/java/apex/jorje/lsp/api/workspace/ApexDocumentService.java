package apex.jorje.lsp.api.workspace;

import apex.jorje.lsp.api.document.Document;

import java.net.URI;
import java.util.Optional;

/**
 * The current text of the workspace's documents, with the namespace each belongs to.
 */
public interface ApexDocumentService {
    void store(URI uri, String source);

    void store(URI uri, String source, String namespace);

    /**
     * Empty when no text is stored for the URI.
     */
    Optional<Document> retrieve(URI uri);

    String retrieveNamespace(URI uri);

    void remove(URI uri);

    void addFauxClass(URI uri);

    boolean isFauxClass(URI uri);
}
