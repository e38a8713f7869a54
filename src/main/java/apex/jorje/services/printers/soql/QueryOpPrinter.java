/*
 * Maps each SOQL comparison operator variant to its token through one constant match block. print
 * only dispatches, so the output depends solely on the operator and never on the context. Word
 * operators come out upper-case, e.g. "NOT IN", and symbols as written, e.g. "<=".
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.soql.QueryOp;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

public final class QueryOpPrinter implements Printer<QueryOp> {

    private static final Printer<QueryOp> INSTANCE = new QueryOpPrinter();

    /**
     * The block is stateless, so one shared constant serves every call; "!=" is the not-equal
     * spelling it produces.
     */
    private static final QueryOp.MatchBlock<String> TOKEN = new QueryOp.MatchBlock<String>() {

        @Override
        public String _case(QueryOp.QueryEqual x) {
            return "=";
        }

        @Override
        public String _case(QueryOp.QueryNotEqual x) {
            return "!=";
        }

        @Override
        public String _case(QueryOp.QueryLessThan x) {
            return "<";
        }

        @Override
        public String _case(QueryOp.QueryLessThanEqual x) {
            return "<=";
        }

        @Override
        public String _case(QueryOp.QueryGreaterThan x) {
            return ">";
        }

        @Override
        public String _case(QueryOp.QueryGreaterThanEqual x) {
            return ">=";
        }

        @Override
        public String _case(QueryOp.QueryLike x) {
            return "LIKE";
        }

        @Override
        public String _case(QueryOp.QueryIn x) {
            return "IN";
        }

        @Override
        public String _case(QueryOp.QueryNotIn x) {
            return "NOT IN";
        }

        @Override
        public String _case(QueryOp.QueryIncludes x) {
            return "INCLUDES";
        }

        @Override
        public String _case(QueryOp.QueryExcludes x) {
            return "EXCLUDES";
        }
    };

    private QueryOpPrinter() {
    }

    public static Printer<QueryOp> get() {
        return INSTANCE;
    }

    @Override
    public String print(QueryOp x, PrintContext ctx) {
        // The context is not consulted; no spaces are added around the token.
        return x.match(TOKEN);
    }
}
