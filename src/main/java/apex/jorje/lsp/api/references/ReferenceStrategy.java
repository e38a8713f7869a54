/*
 * Turns a references request into the list of locations it reports.
 */
package apex.jorje.lsp.api.references;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceParams;

public interface ReferenceStrategy {
    List<? extends Location> provideReferences(ReferenceParams params);
}
