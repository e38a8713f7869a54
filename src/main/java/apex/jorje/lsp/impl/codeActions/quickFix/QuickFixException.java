package apex.jorje.lsp.impl.codeActions.quickFix;

import apex.jorje.data.Location;
import apex.jorje.services.exception.CompilationException;

/**
 * A problem that a code action can fix; it reaches the client as an Information diagnostic.
 */
public class QuickFixException extends CompilationException {
    /**
     * Checked before every other kind, so its type alone selects its diagnostic.
     */
    public QuickFixException(Location loc, String error) {
        super(loc, error);
    }
}
