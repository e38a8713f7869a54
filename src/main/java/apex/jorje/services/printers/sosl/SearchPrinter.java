/*
 * Builds SOSL text from a search node. print starts with FIND and the search term, then appends
 * each optional clause in a fixed order through QueryClausePrinters.optional, which supplies the
 * spaces. Each RETURNING object reuses the SOQL where, order-by, limit and offset printers inside
 * its parentheses. Binds in FIND, division and limit all go through QueryExprPrinter.bind. The
 * only instance state is the field-list printer, so one shared instance serves every search.
 */
package apex.jorje.services.printers.sosl;

import apex.jorje.data.soql.Field;
import apex.jorje.data.sosl.FindClause;
import apex.jorje.data.sosl.ReturningExpr;
import apex.jorje.data.sosl.ReturningSelectExpr;
import apex.jorje.data.sosl.Search;
import apex.jorje.data.sosl.WithDivisionClause;
import apex.jorje.services.printers.ListPrinter;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.soql.FieldPrinter;
import apex.jorje.services.printers.soql.QueryClausePrinters;
import apex.jorje.services.printers.soql.QueryExprPrinter;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static apex.jorje.services.printers.soql.QueryClausePrinters.optional;

/**
 * Prints a search as canonical SOSL, e.g.
 * "FIND 'x' IN ALL FIELDS RETURNING Account(Id, Name WHERE Name = 'x') LIMIT 5".
 * Quoted texts (search string, division) hold the text between the quotes.
 */
public final class SearchPrinter implements Printer<Search> {

    private static final Printer<Search> INSTANCE = new SearchPrinter();

    /**
     * Built once with the instance and reused for every RETURNING object's field list, joining
     * fields with ", ".
     */
    private final Printer<List<Field>> fields = ListPrinter.create(FieldPrinter.get(), ", ", "", "");

    private SearchPrinter() {
    }

    public static Printer<Search> get() {
        return INSTANCE;
    }

    @Override
    public String print(Search x, PrintContext ctx) {
        // The append order is the output order: IN, RETURNING, WITH DIVISION, WITH DATA CATEGORY,
        // LIMIT, UPDATE. The IN scope is upper-cased with the root locale, so "all" prints as "IN
        // ALL FIELDS". RETURNING items are joined by ", " after a single "RETURNING " prefix. The
        // data category text is inserted as stored rather than rebuilt from parts as in SOQL.
        return "FIND " + find(x.find, ctx)
                + optional(x.in, (in, context) -> "IN " + in.scope.getValue().toUpperCase(Locale.ROOT) + " FIELDS", ctx)
                + optional(x.returning, (returning, context) -> returning.exprs.stream()
                        .map(expr -> returningExpr(expr, context)).collect(Collectors.joining(", ", "RETURNING ", "")), ctx)
                + optional(x.division, this::division, ctx)
                + optional(x.dataCategory, (dataCategory, context) -> "WITH DATA CATEGORY " + dataCategory.text, ctx)
                + optional(x.limit, QueryClausePrinters::limit, ctx)
                + optional(x.updateStats, QueryClausePrinters::updateStats, ctx);
    }

    private String find(FindClause x, PrintContext ctx) {
        return x.match(new FindClause.MatchBlock<String>() {

            @Override
            public String _case(FindClause.FindString x) {
                return "'" + x.search + "'";
            }

            @Override
            public String _case(FindClause.FindExpr x) {
                // A bound term prints as ":" and the Apex expression, e.g. "FIND :term".
                return QueryExprPrinter.bind(x.expr, ctx);
            }
        });
    }

    /**
     * E.g. "Account(Id, Name WHERE Name = 'x' ORDER BY Name LIMIT 5)", or just "Account".
     */
    private String returningExpr(ReturningExpr x, PrintContext ctx) {
        // An object with no select part prints as its bare name. Otherwise the parenthesised part
        // follows the name with no space between them.
        return x.name.getValue() + x.select.map(select -> returningSelect(select, ctx)).orElse("");
    }

    private String returningSelect(ReturningSelectExpr x, PrintContext ctx) {
        // The first field gets no leading space, and each present clause brings its own through
        // optional, so fields Id, Name with a where clause give "(Id, Name WHERE ...)".
        return "(" + fields.print(x.fields, ctx)
                + optional(x.where, QueryClausePrinters::where, ctx)
                + optional(x.orderBy, QueryClausePrinters::orderBy, ctx)
                + optional(x.limit, QueryClausePrinters::limit, ctx)
                + optional(x.offset, QueryClausePrinters::offset, ctx)
                + ")";
    }

    private String division(WithDivisionClause x, PrintContext ctx) {
        // The value is either stored text put in quotes or a bind, e.g. "WITH DIVISION = 'Global'"
        // or "WITH DIVISION = :div".
        return "WITH DIVISION = " + x.match(new WithDivisionClause.MatchBlock<String>() {

            @Override
            public String _case(WithDivisionClause.DivisionString x) {
                return "'" + x.value + "'";
            }

            @Override
            public String _case(WithDivisionClause.DivisionExpr x) {
                return QueryExprPrinter.bind(x.expr, ctx);
            }
        });
    }
}
