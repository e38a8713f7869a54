package apex.jorje.services.printers;

/**
 * Prints a parse-tree node back as source text.
 */
public interface Printer<T> {

    /**
     * Pass ctx on to nested printers instead of making a new one, or their marks are lost.
     */
    String print(T x, PrintContext ctx);
}
