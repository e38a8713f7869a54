/*
 * Finds where the symbol at the given position is defined, possibly at several places.
 */
package apex.jorje.lsp.api.definition;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.TextDocumentPositionParams;

public interface DefinitionStrategy {
    List<? extends Location> provideDefinition(TextDocumentPositionParams params);
}
