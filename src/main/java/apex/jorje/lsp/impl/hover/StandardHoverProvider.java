package apex.jorje.lsp.impl.hover;

import apex.jorje.lsp.api.hover.HoverProvider;

import com.google.inject.Inject;

import org.eclipse.lsp4j.Hover;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public class StandardHoverProvider implements HoverProvider {
    @Inject
    public StandardHoverProvider() {
    }

    // Filled by issue 7
    @Override
    public Hover provideHover(TextDocumentPositionParams params) {
        return new Hover();
    }
}
