/*
 * Records, for each definition URI, which URIs depend on it. removeForIndexing hands back the
 * dependents and forgets them in one step, so each batch is returned once.
 */
package apex.jorje.lsp.impl.workspace;

import apex.jorje.lsp.api.workspace.DependentCompilationTracker;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the dependents of each definition URI, each dependent once, in the order first added.
 */
@Singleton
public class StandardDependentCompilationTracker implements DependentCompilationTracker {
    private final Map<String, Set<String>> dependents = new ConcurrentHashMap<>();

    @Override
    public void addForIndexing(String definitionUri, List<String> dependentUris) {
        // compute runs atomically per key, so concurrent adds for one definition merge without
        // losing entries. The LinkedHashSet drops duplicates and keeps first-added order.
        dependents.compute(definitionUri, (uri, known) -> {
            final Set<String> result = known == null ? new LinkedHashSet<>() : known;
            result.addAll(dependentUris);
            return result;
        });
    }

    @Override
    public List<String> removeForIndexing(String definitionUri) {
        final Set<String> removed = dependents.remove(definitionUri);
        // An unknown URI gives an empty list. A second call for the same URI also gives an empty
        // list, until more dependents are added.
        return removed == null ? new ArrayList<>() : new ArrayList<>(removed);
    }
}
