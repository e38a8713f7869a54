/*
 * Turns each SOQL and SOSL clause node into text. The static methods take a clause and the print
 * context, pick the clause variant through a match block, and hand nested fields, expressions and
 * binds to the other printers. Callers chain them through optional, which supplies the one
 * separating space, so each clause method returns its text with no leading space. The direction
 * and null-order blocks are shared constants whose results carry their own leading space. groupBy
 * is the only method that calls into the context, marking it aggregate before its fields are
 * printed.
 */
package apex.jorje.services.printers.soql;

import apex.jorje.data.Identifier;
import apex.jorje.data.soql.DataCategory;
import apex.jorje.data.soql.FromClause;
import apex.jorje.data.soql.GroupByClause;
import apex.jorje.data.soql.GroupByType;
import apex.jorje.data.soql.LimitClause;
import apex.jorje.data.soql.OffsetClause;
import apex.jorje.data.soql.OrderByClause;
import apex.jorje.data.soql.OrderByExpr;
import apex.jorje.data.soql.OrderDirection;
import apex.jorje.data.soql.OrderNull;
import apex.jorje.data.soql.SelectClause;
import apex.jorje.data.soql.TrackingType;
import apex.jorje.data.soql.UpdateStatsClause;
import apex.jorje.data.soql.UsingClause;
import apex.jorje.data.soql.WhereClause;
import apex.jorje.data.soql.WithClause;
import apex.jorje.services.printers.ListPrinter;
import apex.jorje.services.printers.PrintContext;
import apex.jorje.services.printers.Printer;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Prints the clauses of queries and searches with their upper-case keywords. The select and where
 * printers are looked up on each call, never during class initialisation.
 */
public final class QueryClausePrinters {

    /**
     * Each result starts with a space so that order can append it straight after the field or
     * distance text.
     */
    private static final OrderDirection.MatchBlock<String> DIRECTION = new OrderDirection.MatchBlock<String>() {

        @Override
        public String _case(OrderDirection.OrderAsc x) {
            return " ASC";
        }

        @Override
        public String _case(OrderDirection.OrderDesc x) {
            return " DESC";
        }
    };

    /**
     * Follows the same leading-space rule, so order yields e.g. "Name DESC NULLS LAST" when both
     * parts are present.
     */
    private static final OrderNull.MatchBlock<String> NULL_ORDER = new OrderNull.MatchBlock<String>() {

        @Override
        public String _case(OrderNull.OrderNullFirst x) {
            return " NULLS FIRST";
        }

        @Override
        public String _case(OrderNull.OrderNullLast x) {
            return " NULLS LAST";
        }
    };

    private QueryClausePrinters() {
    }

    /**
     * A present clause printed after one space; an absent one prints nothing.
     */
    public static <T> String optional(Optional<T> clause, Printer<T> printer, PrintContext ctx) {
        // The same context object is passed to every clause printer in a chain, so all clauses of
        // one query or search share it.
        return clause.map(present -> " " + printer.print(present, ctx)).orElse("");
    }

    static String select(SelectClause x, PrintContext ctx) {
        return x.match(new SelectClause.MatchBlock<String>() {

            @Override
            public String _case(SelectClause.SelectColumnClause x) {
                // The expressions are joined by ", ", and the list printer is built anew on each
                // call.
                return ListPrinter.create(SelectExprPrinter.get(), ", ", "", "").print(x.exprs, ctx);
            }

            @Override
            public String _case(SelectClause.SelectCountClause x) {
                return "COUNT()";
            }
        });
    }

    static String from(FromClause x, PrintContext ctx) {
        // Each table prints as its field path plus an optional alias after one space, and tables
        // are joined by ", ", e.g. "Account a, Account.Contacts c".
        return x.exprs.stream()
                .map(expr -> FieldIdentifierPrinter.get().print(expr.table, ctx)
                        + expr.alias.map(alias -> " " + alias.getValue()).orElse(""))
                .collect(Collectors.joining(", "));
    }

    static String using(UsingClause x, PrintContext ctx) {
        return "USING SCOPE " + x.scope.getValue();
    }

    public static String where(WhereClause x, PrintContext ctx) {
        // Public so that SearchPrinter can reuse it inside a RETURNING object; WhereExprPrinter
        // prints the condition itself.
        return "WHERE " + WhereExprPrinter.get().print(x.expr, ctx);
    }

    static String with(WithClause x, PrintContext ctx) {
        return x.match(new WithClause.MatchBlock<String>() {

            @Override
            public String _case(WithClause.WithValue x) {
                return WithIdentifierPrinter.get().print(x.identifier, ctx);
            }

            @Override
            public String _case(WithClause.WithDataCategories x) {
                // Several categories are joined by " AND " after a single prefix. An empty list
                // still yields the prefix alone, "WITH DATA CATEGORY ".
                return x.categories.stream().map(QueryClausePrinters::dataCategory)
                        .collect(Collectors.joining(" AND ", "WITH DATA CATEGORY ", ""));
            }
        });
    }

    /**
     * E.g. "Geography__c AT usa__c" or "Geography__c ABOVE (europe__c, asia__c)".
     */
    private static String dataCategory(DataCategory x) {
        // The names are collected first because the output form depends on how many there are.
        List<String> categories = x.categories.stream().map(Identifier::getValue).collect(Collectors.toList());
        // The filter is upper-cased with the root locale, so the result does not depend on the
        // default locale. One name stands bare and any other count is parenthesised: ["europe__c",
        // "asia__c"] gives "(europe__c, asia__c)", and an empty list gives "()".
        return x.type.getValue() + " " + x.filter.getValue().toUpperCase(Locale.ROOT) + " "
                + (categories.size() == 1 ? categories.get(0) : "(" + String.join(", ", categories) + ")");
    }

    /**
     * A grouped query returns aggregate results, so it marks the context.
     */
    static String groupBy(GroupByClause x, PrintContext ctx) {
        // The mark is placed before the fields and the HAVING condition are printed.
        ctx.checkAggregate(true);
        // The field list is printed once, then the group type places it bare or inside ROLLUP(...)
        // or CUBE(...), e.g. "GROUP BY ROLLUP(Type, Industry)". An optional HAVING condition
        // follows, printed by WhereExprPrinter.
        String fields = ListPrinter.create(FieldPrinter.get(), ", ", "", "").print(x.exprs, ctx);
        return "GROUP BY " + x.type.match(new GroupByType.MatchBlock<String>() {

            @Override
            public String _case(GroupByType.GroupByPlain x) {
                return fields;
            }

            @Override
            public String _case(GroupByType.GroupByRollUp x) {
                return "ROLLUP(" + fields + ")";
            }

            @Override
            public String _case(GroupByType.GroupByCube x) {
                return "CUBE(" + fields + ")";
            }
        }) + x.having.map(having -> " HAVING " + WhereExprPrinter.get().print(having.expr, ctx)).orElse("");
    }

    public static String orderBy(OrderByClause x, PrintContext ctx) {
        // Each item is a field or a distance expression followed by its optional direction and
        // null ordering. Items are joined by ", ", e.g. "ORDER BY Name ASC NULLS FIRST,
        // CreatedDate DESC".
        return "ORDER BY " + x.exprs.stream().map(expr -> expr.match(new OrderByExpr.MatchBlock<String>() {

            @Override
            public String _case(OrderByExpr.OrderByValue x) {
                return FieldPrinter.get().print(x.field, ctx) + order(x.direction, x.nullOrder);
            }

            @Override
            public String _case(OrderByExpr.OrderByDistance x) {
                return DistanceFunctionExprPrinter.get().print(x.distance, ctx) + order(x.direction, x.nullOrder);
            }
        })).collect(Collectors.joining(", "));
    }

    private static String order(Optional<OrderDirection> direction, Optional<OrderNull> nullOrder) {
        // The two parts are independent: direction alone gives " DESC", null order alone gives "
        // NULLS LAST", and neither gives "".
        return direction.map(value -> value.match(DIRECTION)).orElse("") + nullOrder.map(value -> value.match(NULL_ORDER)).orElse("");
    }

    public static String limit(LimitClause x, PrintContext ctx) {
        return "LIMIT " + x.match(new LimitClause.MatchBlock<String>() {

            @Override
            public String _case(LimitClause.LimitValue x) {
                // A literal limit prints as its number. A bind prints as ":" and the Apex
                // expression, e.g. "LIMIT :pageSize".
                return String.valueOf(x.i);
            }

            @Override
            public String _case(LimitClause.LimitExpr x) {
                return QueryExprPrinter.bind(x.expr, ctx);
            }
        });
    }

    public static String offset(OffsetClause x, PrintContext ctx) {
        // Takes the same two forms as limit, e.g. "OFFSET 20" or "OFFSET :skip".
        return "OFFSET " + x.match(new OffsetClause.MatchBlock<String>() {

            @Override
            public String _case(OffsetClause.OffsetValue x) {
                return String.valueOf(x.i);
            }

            @Override
            public String _case(OffsetClause.OffsetExpr x) {
                return QueryExprPrinter.bind(x.expr, ctx);
            }
        });
    }

    static String tracking(TrackingType x, PrintContext ctx) {
        // No keyword prefix is added because each variant's text is already the complete clause.
        return x.match(new TrackingType.MatchBlock<String>() {

            @Override
            public String _case(TrackingType.ForView x) {
                return "FOR VIEW";
            }

            @Override
            public String _case(TrackingType.ForReference x) {
                return "FOR REFERENCE";
            }
        });
    }

    /**
     * E.g. "UPDATE TRACKING, VIEWSTAT".
     */
    public static String updateStats(UpdateStatsClause x, PrintContext ctx) {
        // An empty option list gives "UPDATE " alone. The root locale keeps the upper-casing
        // independent of the default locale.
        return x.options.stream().map(option -> option.getValue().toUpperCase(Locale.ROOT))
                .collect(Collectors.joining(", ", "UPDATE ", ""));
    }
}
