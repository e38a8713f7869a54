package apex.jorje.services.printers.ast;

import apex.jorje.services.printers.Printer;

import java.util.Optional;

public final class OptionalPrinter {

    private OptionalPrinter() {
    }

    /**
     * Prints ifAbsent for an empty value, else the value between prefix and suffix.
     */
    public static <T> Printer<Optional<T>> create(Printer<T> printer, String ifAbsent, String prefix, String suffix) {
        // Prefix and suffix appear only around a present value. With "(" and ")", x prints "(x)";
        // an empty value prints ifAbsent alone.
        return (value, ctx) -> value.map(present -> prefix + printer.print(present, ctx) + suffix).orElse(ifAbsent);
    }
}
