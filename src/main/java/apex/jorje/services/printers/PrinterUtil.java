/*
 * Holds one process-wide PrinterFactory, created when this class initializes, so every caller of
 * get shares the same printers.
 */
package apex.jorje.services.printers;

public final class PrinterUtil {

    private static final PrinterUtil INSTANCE = new PrinterUtil();

    private final PrinterFactory factory = new PrinterFactory();

    private PrinterUtil() {
    }

    public static PrinterUtil get() {
        return INSTANCE;
    }

    public PrinterFactory getFactory() {
        return factory;
    }
}
