package apex.jorje.lsp.api.document;

import apex.jorje.lsp.impl.document.BadLocationException;

/**
 * Maps between 0-based lines and character offsets of a fixed text.
 */
public interface PositionTracker {
    /**
     * The length includes the line's delimiter, if any.
     */
    int getLineLength(int line) throws BadLocationException;

    int getLineNumberOfOffset(int offset) throws BadLocationException;

    int getLineOffset(int line) throws BadLocationException;

    int getNumberOfLines();
}
