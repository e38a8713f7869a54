/*
 * Prints an identifier as its stored text, unchanged, through one shared stateless instance.
 */
package apex.jorje.services.printers.ast;

import apex.jorje.data.Identifier;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

public final class IdentifierPrinter implements Printer<Identifier> {

    private static final Printer<Identifier> INSTANCE = new IdentifierPrinter();

    private IdentifierPrinter() {
    }

    public static Printer<Identifier> get() {
        return INSTANCE;
    }

    @Override
    public String print(Identifier x, PrintContext ctx) {
        // The context is not used, so printing an identifier never marks a query as aggregate.
        return x.getValue();
    }
}
