/*
 * Prints a DISTANCE call from three parts: the field, then the location, then the unit. A match
 * chooses whether the location prints as a literal point or as a bind expression.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.Geolocation;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

/**
 * Prints e.g. "DISTANCE(Location__c, GEOLOCATION(37.7, -122.4), 'mi')"; the unit holds the text
 * between the quotes.
 */
public final class DistanceFunctionExprPrinter implements Printer<DistanceFunctionExpr> {

    private static final Printer<DistanceFunctionExpr> INSTANCE = new DistanceFunctionExprPrinter();

    private DistanceFunctionExprPrinter() {
    }

    public static Printer<DistanceFunctionExpr> get() {
        return INSTANCE;
    }

    @Override
    public String print(DistanceFunctionExpr x, PrintContext ctx) {
        String location = x.location.match(new Geolocation.MatchBlock<String>() {

            @Override
            public String _case(Geolocation.GeolocationLiteral x) {
                // Latitude and longitude are joined by string concatenation, so their own string
                // forms decide the digits shown.
                return "GEOLOCATION(" + x.latitude + ", " + x.longitude + ")";
            }

            @Override
            public String _case(Geolocation.GeolocationExpr x) {
                // A location given as an expression is printed as a bind through QueryExprPrinter,
                // using the same context.
                return QueryExprPrinter.bind(x.expr, ctx);
            }
        });
        // The three parts are separated by a comma and a space, and the unit is the only quoted
        // one.
        return "DISTANCE(" + FieldIdentifierPrinter.get().print(x.field, ctx) + ", " + location + ", '" + x.unit + "')";
    }
}
