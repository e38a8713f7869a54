/*
 * Gives a fresh document-symbol visitor for each URI, since one visitor collects one walk.
 */
package apex.jorje.lsp.impl.visitors;

import apex.jorje.lsp.api.visitors.VisitorFactory;

import java.net.URI;

public class StandardVisitorFactory implements VisitorFactory {
    @Override
    public StandardDocumentSymbolVisitor createDocumentSymbolVisitor(URI uri) {
        return new StandardDocumentSymbolVisitor(uri);
    }
}
