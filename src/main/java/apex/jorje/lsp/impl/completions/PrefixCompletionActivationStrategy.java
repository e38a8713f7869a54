package apex.jorje.lsp.impl.completions;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.impl.document.BadLocationException;

import java.util.Optional;

import org.eclipse.lsp4j.Position;

/**
 * Activates completion on the identifier fragment, dotted qualifier included, that ends at the
 * cursor.
 */
public class PrefixCompletionActivationStrategy {
    private final Document doc;
    private final int offset;

    PrefixCompletionActivationStrategy(Document doc, int offset) {
        this.doc = doc;
        this.offset = offset;
    }

    /**
     * The fragment before the cursor, e.g. {@code System.Da}; empty when the cursor follows no
     * identifier character.
     */
    public Optional<String> getCompletionPrefix() {
        final int start = startOfFragment(doc, offset);
        // Source from start, of length offset - start: for the text "x = System.Da" at offset 13,
        // start is 4 and the length is 9.
        return start < offset ? Optional.of(doc.getSource(start, offset - start)) : Optional.empty();
    }

    /**
     * The document offset of an LSP position, clamped to the document's end.
     */
    public static int offsetOf(Document doc, Position position) throws BadLocationException {
        // Adds the character to the line's start offset. A line past the end throws
        // BadLocationException; a sum past the end is clamped.
        return Math.min(doc.getLineOffset(position.getLine()) + position.getCharacter(), doc.getLength());
    }

    /**
     * Walks back from the offset over identifier characters and dots.
     */
    public static int startOfFragment(Document doc, int offset) {
        int start = offset;
        // The start > 0 check stops the walk at the document's first character. Digits count, so
        // the fragment may begin with one.
        while (start > 0 && isFragmentChar(doc.getChar(start - 1))) {
            start--;
        }
        return start;
    }

    private static boolean isFragmentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
}
