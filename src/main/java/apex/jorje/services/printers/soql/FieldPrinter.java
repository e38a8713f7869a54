/*
 * Prints a field identifier wrapped in up to two optional function calls, applying function2 first
 * so that function1 becomes the outer call. The shared singleton carries no state.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.soql.Field;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.Optional;

/**
 * Prints a field inside its functions, function1 outermost, e.g. "FORMAT(MIN(Amount))".
 */
public final class FieldPrinter implements Printer<Field> {

    private static final Printer<Field> INSTANCE = new FieldPrinter();

    private FieldPrinter() {
    }

    public static Printer<Field> get() {
        return INSTANCE;
    }

    @Override
    public String print(Field x, PrintContext ctx) {
        // With function1 FORMAT, function2 MIN and field Amount, the inner call gives
        // "MIN(Amount)" and the outer gives "FORMAT(MIN(Amount))". An absent function leaves the
        // text unchanged.
        return call(x.function1, call(x.function2, FieldIdentifierPrinter.get().print(x.field, ctx)));
    }

    private static String call(Optional<Identifier> function, String argument) {
        return function.map(name -> name.getValue() + "(" + argument + ")").orElse(argument);
    }
}
