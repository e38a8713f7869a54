package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.Query;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import static apex.jorje.services.printers.soql.QueryClausePrinters.optional;

/**
 * Prints a query as canonical SOQL: upper-case keywords, single spaces, clauses in SOQL order.
 */
public final class QueryPrinter implements Printer<Query> {

    /**
     * A Supplier, because the select and where printers hold this one: they take the supplier
     * during their class initialisation and call it only while printing.
     */
    private static final Supplier<Printer<Query>> INSTANCE = Suppliers.memoize(QueryPrinter::new);

    private QueryPrinter() {
    }

    public static Supplier<Printer<Query>> get() {
        return INSTANCE;
    }

    @Override
    public String print(Query x, PrintContext ctx) {
        // SELECT and FROM are always printed, and the other clauses follow in this fixed order.
        // Each one brings its own leading space through optional. Any present options value prints
        // "ALL ROWS", and any present lock type prints "FOR UPDATE".
        return "SELECT " + QueryClausePrinters.select(x.select, ctx)
                + " FROM " + QueryClausePrinters.from(x.from, ctx)
                + optional(x.using, QueryClausePrinters::using, ctx)
                + optional(x.where, QueryClausePrinters::where, ctx)
                + optional(x.with, QueryClausePrinters::with, ctx)
                + optional(x.groupBy, QueryClausePrinters::groupBy, ctx)
                + optional(x.orderBy, QueryClausePrinters::orderBy, ctx)
                + optional(x.limit, QueryClausePrinters::limit, ctx)
                + optional(x.offset, QueryClausePrinters::offset, ctx)
                + optional(x.tracking, QueryClausePrinters::tracking, ctx)
                + optional(x.updateStats, QueryClausePrinters::updateStats, ctx)
                + optional(x.options, (option, context) -> "ALL ROWS", ctx)
                + optional(x.lockType, (lockType, context) -> "FOR UPDATE", ctx);
    }
}
