/*
 * Builds and holds the shared parse-tree printers, composing list printers from single-element
 * ones. The expression printer and the new-object printer are given this factory so they can print
 * nested parts through it.
 */
package apex.jorje.services.printers;

import apex.jorje.data.Identifier;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NameValueParameter;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.data.soql.Query;
import apex.jorje.data.sosl.Search;
import apex.jorje.services.printers.ast.ExprPrinter;
import apex.jorje.services.printers.ast.IdentifierPrinter;
import apex.jorje.services.printers.ast.NewObjectPrinter;
import apex.jorje.services.printers.soql.QueryPrinter;
import apex.jorje.services.printers.sosl.SearchPrinter;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;

/**
 * The printers of the Apex parse tree; obtained through {@link PrinterUtil#getFactory()}.
 */
public final class PrinterFactory {

    private final Printer<Identifier> identifierPrinter = IdentifierPrinter.get();
    /**
     * Joins identifiers with dots, e.g. System and debug print as "System.debug". Fields
     * initialize in textual order, so this must stay below identifierPrinter or it would wrap
     * null.
     */
    private final Printer<List<Identifier>> dottedIdentifier = ListPrinter.create(identifierPrinter, ".", "", "");
    /** A TypeRef's toString is its source text, e.g. "Map<String, Integer>" or "String[]". */
    private final Printer<TypeRef> typeRefPrinter = (typeRef, ctx) -> String.valueOf(typeRef);
    /**
     * Receives this while the factory is still being constructed, when the fields below it are
     * still null. The ExprPrinter constructor must therefore not read them.
     */
    private final Printer<Expr> exprPrinter = new ExprPrinter(this);
    /**
     * Separates expressions with a comma and a space, e.g. "a, b + 1"; an empty list prints as an
     * empty string.
     */
    private final Printer<List<Expr>> exprListPrinter = ListPrinter.create(exprPrinter, ", ", "", "");
    /**
     * Prints e.g. "x = 5". The lambda reads the two printer fields when it is called, not when it
     * is created.
     */
    private final Printer<NameValueParameter> nameValueParameter = (parameter, ctx) ->
            identifierPrinter.print(parameter.name, ctx) + " = " + exprPrinter.print(parameter.value, ctx);
    /** Built on first use, because its constructor asks this factory for the printers above. */
    private final Supplier<Printer<NewObject>> newObjectPrinter = Suppliers.memoize(() -> new NewObjectPrinter(this));

    /**
     * Package-private, so code outside this package reaches the factory through PrinterUtil.
     */
    PrinterFactory() {
    }

    public Printer<TypeRef> typeRefPrinter() {
        return typeRefPrinter;
    }

    public Printer<Expr> exprPrinter() {
        return exprPrinter;
    }

    public Printer<Identifier> identifierPrinter() {
        return identifierPrinter;
    }

    public Printer<List<Identifier>> dottedIdentifier() {
        return dottedIdentifier;
    }

    public Printer<List<Expr>> exprListPrinter() {
        return exprListPrinter;
    }

    public Printer<NewObject> newObjectPrinter() {
        // The first call builds the printer, and later calls return that same instance; Guava's
        // memoizing supplier is thread-safe.
        return newObjectPrinter.get();
    }

    public Printer<Query> queryPrinter() {
        // Not stored in a field; each call asks QueryPrinter for its printer.
        return QueryPrinter.get().get();
    }

    public Printer<Search> searchPrinter() {
        return SearchPrinter.get();
    }

    public Printer<NameValueParameter> nameValueParameter() {
        return nameValueParameter;
    }
}
