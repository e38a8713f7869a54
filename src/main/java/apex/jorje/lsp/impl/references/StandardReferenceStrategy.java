package apex.jorje.lsp.impl.references;

import apex.jorje.lsp.api.references.ReferenceStrategy;

import com.google.inject.Inject;

import java.util.List;

import org.eclipse.lsp4j.Location;
import org.eclipse.lsp4j.ReferenceParams;

public class StandardReferenceStrategy implements ReferenceStrategy {
    @Inject
    public StandardReferenceStrategy() {
    }

    // Filled by issue 7
    @Override
    public List<? extends Location> provideReferences(ReferenceParams params) {
        return List.of();
    }
}
