package apex.jorje.lsp.impl.definition;

import apex.jorje.lsp.api.definition.DefinitionStrategy;

import com.google.inject.Inject;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public class StandardDefinitionStrategy implements DefinitionStrategy {
    @Inject
    public StandardDefinitionStrategy() {
    }

    // Filled by issue 7
    @Override
    public List<? extends Location> provideDefinition(TextDocumentPositionParams params) {
        return List.of();
    }
}
