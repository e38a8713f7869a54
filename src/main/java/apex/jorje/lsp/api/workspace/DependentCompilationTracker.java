package apex.jorje.lsp.api.workspace;

import java.util.List;

/**
 * Remembers which files must be indexed again after a definition changes (for example after a
 * rename edited the files that refer to it).
 */
public interface DependentCompilationTracker {
    /**
     * Adds the dependent URIs to those already recorded for the definition.
     */
    void addForIndexing(String definitionUri, List<String> dependentUris);

    /**
     * Returns the URIs recorded for the definition and forgets them; empty when there are none.
     */
    List<String> removeForIndexing(String definitionUri);
}
