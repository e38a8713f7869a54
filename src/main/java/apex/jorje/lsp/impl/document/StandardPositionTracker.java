/*
 * Answers line and offset questions about a fixed text through Eclipse's DefaultLineTracker,
 * turning the tracker's BadLocationException into this package's checked BadLocationException so
 * that callers deal with one exception type.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.PositionTracker;

import org.eclipse.jface.text.DefaultLineTracker;

/**
 * Line structure of a text, split at "\n", "\r" and "\r\n".
 */
public class StandardPositionTracker implements PositionTracker {
    private final DefaultLineTracker lineTracker = new DefaultLineTracker();

    public StandardPositionTracker(String source) {
        // The text is read once; later edits need a new tracker.
        lineTracker.set(source);
    }

    @Override
    public int getLineLength(int line) throws BadLocationException {
        try {
            return lineTracker.getLineLength(line);
        } catch (org.eclipse.jface.text.BadLocationException e) {
            throw new BadLocationException("No line " + line);
        }
    }

    @Override
    public int getLineNumberOfOffset(int offset) throws BadLocationException {
        try {
            return lineTracker.getLineNumberOfOffset(offset);
        } catch (org.eclipse.jface.text.BadLocationException e) {
            throw new BadLocationException("No offset " + offset);
        }
    }

    @Override
    public int getLineOffset(int line) throws BadLocationException {
        try {
            return lineTracker.getLineOffset(line);
        } catch (org.eclipse.jface.text.BadLocationException e) {
            throw new BadLocationException("No line " + line);
        }
    }

    @Override
    public int getNumberOfLines() {
        // Cannot fail, so unlike the other methods it declares no exception.
        return lineTracker.getNumberOfLines();
    }
}
