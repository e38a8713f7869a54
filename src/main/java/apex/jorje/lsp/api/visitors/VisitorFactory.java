package apex.jorje.lsp.api.visitors;

import apex.jorje.lsp.impl.visitors.StandardDocumentSymbolVisitor;

import java.net.URI;

/**
 * Makes the visitors that requests run as an extra compiler pass; each serves one request.
 */
public interface VisitorFactory {
    /**
     * The visitor collects the document symbols of the file at the URI.
     */
    StandardDocumentSymbolVisitor createDocumentSymbolVisitor(URI uri);
}
