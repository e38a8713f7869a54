package apex.jorje.lsp.api.codeLenses;

import java.util.List;

import org.eclipse.lsp4j.CodeLens;
import org.eclipse.lsp4j.CodeLensParams;

/**
 * Supplies the code lenses of one document; an empty list when it has none.
 */
public interface CodeLensProvider {
    /**
     * The wildcard lets implementations return a list of a CodeLens subtype.
     */
    List<? extends CodeLens> provideCodeLenses(CodeLensParams params);
}
