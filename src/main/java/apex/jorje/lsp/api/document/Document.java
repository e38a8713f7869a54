package apex.jorje.lsp.api.document;

import apex.jorje.lsp.impl.document.BadLocationException;

import java.net.URI;

/**
 * The text of one source file with its line structure. Lines and offsets are 0-based.
 */
public interface Document {
    /**
     * Offsets count characters from 0 across the whole text.
     */
    char getChar(int offset);

    int getLength();

    int getLineLength(int line) throws BadLocationException;

    int getLineNumberOfOffset(int offset) throws BadLocationException;

    int getLineOffset(int line) throws BadLocationException;

    int getNumberOfLines();

    String getSource();

    /**
     * Takes a length, not an end offset: (4, 3) covers offsets 4 to 6.
     */
    String getSource(int start, int length);

    URI getUri();

    /**
     * Returns a new document with the text inserted at the offset; this one is left unchanged.
     */
    Document insert(int offset, String insertion);
}
