/*
 * Prints a query operand either as an Apex bind or as a literal. print sends binds to the static
 * bind helper and literals to the shared LITERAL match block. The clause and search printers also
 * call bind directly for LIMIT, OFFSET, FIND and division binds, so every bind they print goes
 * through the Apex expression printer reached via PrinterUtil.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.ast.Expr;
import apex.jorje.data.soql.QueryExpr;
import apex.jorje.data.soql.QueryLiteral;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;
import apex.jorje.services.printers.PrinterUtil;

/**
 * Prints a query value: a literal, or an Apex bind as ":" and the expression.
 */
public final class QueryExprPrinter implements Printer<QueryExpr> {

    private static final Printer<QueryExpr> INSTANCE = new QueryExprPrinter();

    /** String literals hold the text between the quotes; the other literals their source text. */
    private static final QueryLiteral.MatchBlock<String> LITERAL = new QueryLiteral.MatchBlock<String>() {

        @Override
        public String _case(QueryLiteral.QueryString x) {
            // The stored text lacks the quotes, so they are added here around it as it stands,
            // with nothing escaped.
            return "'" + x.literal + "'";
        }

        @Override
        public String _case(QueryLiteral.QueryNumber x) {
            return x.literal;
        }

        @Override
        public String _case(QueryLiteral.QueryDateTime x) {
            return x.literal;
        }

        @Override
        public String _case(QueryLiteral.QueryDateFormula x) {
            return x.literal;
        }

        @Override
        public String _case(QueryLiteral.QueryTrue x) {
            return "TRUE";
        }

        @Override
        public String _case(QueryLiteral.QueryFalse x) {
            return "FALSE";
        }

        @Override
        public String _case(QueryLiteral.QueryNull x) {
            return "NULL";
        }
    };

    private QueryExprPrinter() {
    }

    public static Printer<QueryExpr> get() {
        return INSTANCE;
    }

    /**
     * An Apex expression inside a query or search, e.g. ":accounts.keySet()".
     */
    public static String bind(Expr expr, PrintContext ctx) {
        // The expression printer is fetched from the factory on each call rather than held in a
        // field. The caller's ctx is passed on unchanged, so the Apex expression prints under the
        // same context as the surrounding query.
        return ":" + PrinterUtil.get().getFactory().exprPrinter().print(expr, ctx);
    }

    @Override
    public String print(QueryExpr x, PrintContext ctx) {
        return x.match(new QueryExpr.MatchBlock<String>() {

            @Override
            public String _case(QueryExpr.ApexExpr x) {
                return bind(x.expr, ctx);
            }

            @Override
            public String _case(QueryExpr.LiteralExpr x) {
                // Literal output ignores ctx: the LITERAL block depends only on the literal
                // variant and its stored text.
                return x.literal.match(LITERAL);
            }
        });
    }
}
