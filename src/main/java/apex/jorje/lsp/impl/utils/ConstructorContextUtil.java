package apex.jorje.lsp.impl.utils;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.completions.PrefixCompletionActivationStrategy;
import apex.jorje.lsp.impl.document.BadLocationException;

import com.google.inject.Singleton;

import org.eclipse.lsp4j.Position;

/**
 * Tells whether the fragment at the cursor names the type of a {@code new} expression.
 */
@Singleton
public class ConstructorContextUtil {
    private static final String NEW = "new";

    /**
     * True when the fragment ending at the position follows the keyword {@code new} and whitespace.
     */
    public boolean isConstructorContext(Document doc, Position position) throws BadLocationException {
        int end = PrefixCompletionActivationStrategy.startOfFragment(doc,
                PrefixCompletionActivationStrategy.offsetOf(doc, position));
        final int fragmentStart = end;
        // Steps back over whitespace before the fragment. For "x = new Acc", end moves from the
        // start of "Acc" to just after "new".
        while (end > 0 && Character.isWhitespace(doc.getChar(end - 1))) {
            end--;
        }
        final int start = end - NEW.length();
        // end < fragmentStart requires at least one whitespace character, so "newAcc" does not
        // match. The keyword is matched in any case. The character before it must not be a letter,
        // digit or underscore, so "renew Acc" does not match.
        return end < fragmentStart && start >= 0 && doc.getSource(start, NEW.length()).equalsIgnoreCase(NEW)
                && (start == 0 || !Character.isLetterOrDigit(doc.getChar(start - 1)) && doc.getChar(start - 1) != '_');
    }
}
