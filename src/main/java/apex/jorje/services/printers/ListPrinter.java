package apex.jorje.services.printers;

import java.util.List;
import java.util.stream.Collectors;

public final class ListPrinter {

    private ListPrinter() {
    }

    /**
     * Joins the printed elements with separator; prefix and suffix are printed for every list,
     * the empty one too.
     */
    public static <T> Printer<List<T>> create(Printer<T> printer, String separator, String prefix, String suffix) {
        // Elements print in list order, all with the same context, so marks from one element stay
        // for the rest.
        return (list, ctx) -> list.stream()
                .map(element -> printer.print(element, ctx))
                .collect(Collectors.joining(separator, prefix, suffix));
    }
}
