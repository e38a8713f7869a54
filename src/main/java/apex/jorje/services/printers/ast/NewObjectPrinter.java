/*
 * Prints the part of an object-creation expression that follows "new". This covers List, Set and
 * Map built from an optional expression or from literal values, sObject-style construction from
 * name-value pairs, and ordinary constructor calls. The constructor fetches the element printers
 * from the factory once and wraps them in list and optional printers that the match cases reuse.
 * The expression-list printer is instead requested from the factory on each call.
 */
package apex.jorje.services.printers.ast;

import apex.common.base.MoreStrings;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NameValueParameter;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.TypeRef;
import apex.jorje.services.printers.ListPrinter;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterFactory;

import java.util.List;
import java.util.Optional;

public class NewObjectPrinter implements Printer<NewObject> {

    private final PrinterFactory factory;

    private final Printer<Expr> exprPrinter;
    private final Printer<TypeRef> typeRefPrinter;
    private final Printer<Optional<Expr>> optionalExpr;
    private final Printer<List<TypeRef>> typeListPrinter;
    private final Printer<List<NameValueParameter>> sObjectParameterListPrinter;

    public NewObjectPrinter(PrinterFactory factory) {
        this.factory = factory;

        this.exprPrinter = factory.exprPrinter();
        this.typeRefPrinter = factory.typeRefPrinter();

        optionalExpr = OptionalPrinter.create(exprPrinter, "", "", "");
        // Type arguments get ", " with "<" and ">", for the list that follows List, Set or Map.
        typeListPrinter = ListPrinter.create(typeRefPrinter, ", ", "<", ">");
        // Name-value pairs use the factory's name-value printer with ", " and parentheses, placed
        // directly after the type name.
        sObjectParameterListPrinter = ListPrinter.create(factory.nameValueParameter(), ", ", "(", ")");
    }

    @Override
    public String print(NewObject x, PrintContext ctx) {
        return x.match(new NewObject.MatchBlock<String>() {

            @Override
            public String _case(NewObject.NewListInit x) {
                // Init forms put their optional argument inside parentheses, while the literal
                // forms below put their values inside braces.
                return "List" + typeListPrinter.print(x.types, ctx) + "(" + optionalExpr.print(x.expr, ctx) + ")";
            }

            @Override
            public String _case(NewObject.NewListLiteral x) {
                return "List" + typeListPrinter.print(x.types, ctx) + "{" + factory.exprListPrinter().print(x.values, ctx) + "}";
            }

            @Override
            public String _case(NewObject.NewSetInit x) {
                return "Set" + typeListPrinter.print(x.types, ctx) + "(" + optionalExpr.print(x.expr, ctx) + ")";
            }

            @Override
            public String _case(NewObject.NewSetLiteral x) {
                return "Set" + typeListPrinter.print(x.types, ctx) + "{" + factory.exprListPrinter().print(x.values, ctx) + "}";
            }

            @Override
            public String _case(NewObject.NewMapInit x) {
                return "Map" + typeListPrinter.print(x.types, ctx) + "(" + optionalExpr.print(x.expr, ctx) + ")";
            }

            @Override
            public String _case(NewObject.NewMapLiteral x) {
                // Each pair prints as the key, " => ", then the value, and the MoreStrings
                // collector joins the pairs after the type arguments.
                return "Map" + typeListPrinter.print(x.types, ctx) + x.pairs.stream()
                        .map(keyValue -> exprPrinter.print(keyValue.key, ctx) + " => " + exprPrinter.print(keyValue.value, ctx))
                        .collect(MoreStrings.ON_COMMA_AND_SPACE_ENCLOSING_CURLY_BRACES);
            }

            @Override
            public String _case(NewObject.NewKeyValue x) {
                return typeRefPrinter.print(x.type, ctx) + sObjectParameterListPrinter.print(x.keyValues, ctx);
            }

            @Override
            public String _case(NewObject.NewStandard x) {
                // A plain constructor call is the printed type followed by its argument list in
                // parentheses.
                return typeRefPrinter.print(x.type, ctx) + "(" + factory.exprListPrinter().print(x.inputParameters, ctx) + ")";
            }

        });
    }

}
