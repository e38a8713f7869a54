package apex.jorje.lsp.impl.document;

/**
 * Thrown when a line or offset lies outside a document.
 */
public class BadLocationException extends Exception {
    /**
     * Checked, so every caller of a tracker or document lookup must handle it.
     */
    public BadLocationException(String message) {
        super(message);
    }
}
