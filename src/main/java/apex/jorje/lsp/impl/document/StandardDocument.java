/*
 * Holds a source text in memory, answering character and substring queries from a StringBuilder
 * and line/offset queries from a position tracker built from the same text. The buffer is never
 * changed after construction, so the two views stay in step. Editing goes through insert, which
 * returns a new document and leaves this one untouched.
 */
package apex.jorje.lsp.impl.document;

import apex.jorje.lsp.api.document.Document;
import apex.jorje.lsp.api.document.PositionTracker;

import java.net.URI;

public class StandardDocument implements Document {
  /**
   * Every document produced by insert gets this fixed URI instead of the original's, so an edited
   * copy never carries its source document's URI.
   */
  public static final String INSERTED_DOC_URI = "file:///insertedDoc.cls";

  private final StringBuilder buffer;
  private final PositionTracker tracker;
  private final URI uri;

  public StandardDocument(URI uri, String source) {
    this.uri = uri;
    this.buffer = new StringBuilder(source);
    // The tracker indexes only the constructor's source; it stays correct because no method
    // mutates the buffer.
    this.tracker = new StandardPositionTracker(source);
  }

  @Override
  public char getChar(int offset) {
    return buffer.charAt(offset);
  }

  @Override
  public int getLength() {
    return buffer.length();
  }

  @Override
  public int getLineLength(int line) throws BadLocationException {
    return tracker.getLineLength(line);
  }

  @Override
  public int getLineNumberOfOffset(int offset) throws BadLocationException {
    return tracker.getLineNumberOfOffset(offset);
  }

  @Override
  public int getLineOffset(int line) throws BadLocationException {
    return tracker.getLineOffset(line);
  }

  @Override
  public int getNumberOfLines() {
    return tracker.getNumberOfLines();
  }

  @Override
  public String getSource() {
    return buffer.toString();
  }

  @Override
  public String getSource(int start, int length) {
    // The second argument is an end index, so start 4 with length 3 returns characters 4, 5 and 6;
    // a range past the buffer's end makes StringBuilder throw.
    return buffer.substring(start, start + length);
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public Document insert(final int offset, final String insertion) {
    // Inserting into a copy keeps this document's buffer and tracker valid; the new document
    // builds its own tracker for the combined text.
    final StringBuilder copy = new StringBuilder(this.buffer.toString());
    return new StandardDocument(URI.create(INSERTED_DOC_URI), copy.insert(offset, insertion).toString());
  }
}
