/*
 * Converts the SOQL query and SOSL search subtrees of an apex-parser tree into the soql and sosl
 * data model. Embedded bound Apex expressions, integer literals and rejections of unsupported
 * shapes go back to the owning AstBuilder through the apex field. query serves both top-level
 * queries and sub-queries, and it recurses for inner selects and WHERE sub-queries. search reuses
 * the SOQL helpers for the WHERE, ORDER BY, LIMIT and OFFSET parts of each RETURNING entry.
 * Optional clauses become empty Optionals when their rule context is absent, while required parts
 * pass through need.
 */
package apex.jorje.semantic.compiler.parser;

import static apex.jorje.semantic.compiler.parser.AstBuilder.firstToken;
import static apex.jorje.semantic.compiler.parser.AstBuilder.ident;
import static apex.jorje.semantic.compiler.parser.AstBuilder.lastToken;
import static apex.jorje.semantic.compiler.parser.AstBuilder.map;
import static apex.jorje.semantic.compiler.parser.AstBuilder.need;

import apex.jorje.data.Identifier;
import apex.jorje.data.Location;
import apex.jorje.data.soql.CaseExpr;
import apex.jorje.data.soql.DataCategory;
import apex.jorje.data.soql.DistanceFunctionExpr;
import apex.jorje.data.soql.ElseExpr;
import apex.jorje.data.soql.Field;
import apex.jorje.data.soql.FieldIdentifier;
import apex.jorje.data.soql.FromClause;
import apex.jorje.data.soql.FromExpr;
import apex.jorje.data.soql.Geolocation;
import apex.jorje.data.soql.GroupByClause;
import apex.jorje.data.soql.GroupByType;
import apex.jorje.data.soql.HavingClause;
import apex.jorje.data.soql.LimitClause;
import apex.jorje.data.soql.LockType;
import apex.jorje.data.soql.OffsetClause;
import apex.jorje.data.soql.OrderByClause;
import apex.jorje.data.soql.OrderByExpr;
import apex.jorje.data.soql.OrderDirection;
import apex.jorje.data.soql.OrderNull;
import apex.jorje.data.soql.Query;
import apex.jorje.data.soql.QueryExpr;
import apex.jorje.data.soql.QueryLiteral;
import apex.jorje.data.soql.QueryOp;
import apex.jorje.data.soql.QueryOption;
import apex.jorje.data.soql.SelectClause;
import apex.jorje.data.soql.SelectExpr;
import apex.jorje.data.soql.TrackingType;
import apex.jorje.data.soql.UpdateStatsClause;
import apex.jorje.data.soql.UsingClause;
import apex.jorje.data.soql.WhenExpr;
import apex.jorje.data.soql.WhereClause;
import apex.jorje.data.soql.WhereCompoundOp;
import apex.jorje.data.soql.WhereExpr;
import apex.jorje.data.soql.WithClause;
import apex.jorje.data.soql.WithIdentifierClause;
import apex.jorje.data.sosl.FindClause;
import apex.jorje.data.sosl.InClause;
import apex.jorje.data.sosl.ReturningClause;
import apex.jorje.data.sosl.ReturningExpr;
import apex.jorje.data.sosl.ReturningSelectExpr;
import apex.jorje.data.sosl.Search;
import apex.jorje.data.sosl.WithDataCategoryClause;
import apex.jorje.data.sosl.WithDivisionClause;

import io.github.apexdevtools.apexparser.ApexLexer;
import io.github.apexdevtools.apexparser.ApexParser.*;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/**
 * Converts the SOQL and SOSL parts of an apex-parser tree; bound expressions go back to the AstBuilder.
 */
final class QueryBuilder {

    /**
     * The builder that owns this one; it converts Apex expressions and literals and produces the
     * exceptions for unsupported constructs.
     */
    private final AstBuilder apex;

    QueryBuilder(AstBuilder apex) {
        this.apex = apex;
    }

    private static <C extends ParserRuleContext, T> Optional<T> optional(ParserRuleContext ctx, Class<C> type,
            Function<C, T> convert) {
        // Looks only at the first child of the given rule type; when there is none, convert is
        // never called and the result is empty.
        return Optional.ofNullable(ctx.getRuleContext(type, 0)).map(convert);
    }

    /**
     * The span from a clause's keyword to the end of the clause's last part.
     */
    private static Location loc(TerminalNode keyword, ParserRuleContext last) {
        // Starts at the keyword token and ends at the stop token of the last part, so the span
        // covers the whole clause.
        return AstBuilder.loc(need(keyword).getSymbol(), need(last).getStop());
    }

    // SOQL

    /**
     * A query or a sub-query; the sub-query's grammar simply lacks some of the clauses.
     */
    Query query(ParserRuleContext ctx) {
        // A full query takes its columns from selectList and a sub-query takes them from
        // subFieldList; any other context type fails the cast.
        ParserRuleContext select = need(ctx instanceof QueryContext ? ((QueryContext) ctx).selectList()
                : ((SubQueryContext) ctx).subFieldList());
        FromNameListContext from = need(ctx.getRuleContext(FromNameListContext.class, 0));
        List<FromExpr> tables = new ArrayList<>();
        // The FROM children are walked in order: each field name starts a new table, and any other
        // rule context is taken as the alias of the table just before it. An alias with no table
        // before it passes null to need.
        for (ParserRuleContext part : from.getRuleContexts(ParserRuleContext.class)) {
            if (part instanceof FieldNameContext table) {
                tables.add(FromExpr._FromExpr(fieldIdentifier(table), Optional.empty()));
            } else {
                // Sets the alias on the FromExpr that is already in the list, so no new entry is
                // added.
                need(tables.isEmpty() ? null : tables.get(tables.size() - 1)).alias = Optional.of(ident(part));
            }
        }
        Optional<TrackingType> tracking = Optional.empty();
        Optional<LockType> lock = Optional.empty();
        ForClausesContext options = need(ctx.getRuleContext(ForClausesContext.class, 0));
        // Each child is matched case-insensitively by its text. A later VIEW or REFERENCE replaces
        // an earlier one; e.g. FOR VIEW, REFERENCE gives ForReference. UPDATE sets the lock
        // independently of these.
        for (int i = 0; i < options.getChildCount(); i++) {
            String kind = options.getChild(i).getText().toLowerCase(Locale.ROOT);
            tracking = kind.equals("view") ? Optional.of(TrackingType._ForView())
                    : kind.equals("reference") ? Optional.of(TrackingType._ForReference()) : tracking;
            lock = kind.equals("update") ? Optional.of(LockType._ForUpdate()) : lock;
        }
        // The unit is built from the sub-query context as well, so sub-queries get the same clause
        // handling, with absent clauses left empty.
        return Query._Query(AstBuilder.loc(ctx), select(select), FromClause._FromClause(AstBuilder.loc(from), tables),
                optional(ctx, UsingScopeContext.class, using -> UsingClause._UsingClause(AstBuilder.loc(using), ident(using.soqlId()))),
                optional(ctx, WhereClauseContext.class, where -> where(where.WHERE(), where.logicalExpression())),
                optional(ctx, WithClauseContext.class, this::with),
                optional(ctx, GroupByClauseContext.class, this::groupBy),
                optional(ctx, OrderByClauseContext.class, order -> orderBy(order.ORDER(), need(order.fieldOrderList()))),
                optional(ctx, LimitClauseContext.class, this::limit),
                optional(ctx, OffsetClauseContext.class, this::offset),
                tracking, updateStats(ctx),
                optional(ctx, AllRowsClauseContext.class, all -> QueryOption._IncludeDeleted()), lock);
    }

    private SelectClause select(ParserRuleContext ctx) {
        List<ParserRuleContext> entries = ctx.getRuleContexts(ParserRuleContext.class);
        // A count select is recognized only when the list has exactly one entry and that entry's
        // function is COUNT with no field name. COUNT(Id) therefore becomes an ordinary column
        // clause.
        SoqlFunctionContext count = entries.size() == 1 ? entries.get(0).getRuleContext(SoqlFunctionContext.class, 0) : null;
        if (count != null && count.COUNT() != null && count.fieldName() == null) {
            return SelectClause._SelectCountClause(AstBuilder.loc(ctx));
        }
        return SelectClause._SelectColumnClause(AstBuilder.loc(ctx), map(entries, this::selectExpr));
    }

    private SelectExpr selectExpr(ParserRuleContext entry) {
        // The alias is the entry's own soqlId child, if it has one.
        Optional<Identifier> alias = Optional.ofNullable(entry.getRuleContext(SoqlIdContext.class, 0)).map(AstBuilder::ident);
        SoqlFunctionContext function = entry.getRuleContext(SoqlFunctionContext.class, 0);
        SubQueryContext inner = entry.getRuleContext(SubQueryContext.class, 0);
        TypeOfContext typeOf = entry.getRuleContext(TypeOfContext.class, 0);
        // The checks run in a fixed order: a DISTANCE function, then a sub-query, then TYPEOF, and
        // otherwise a plain field or another function.
        if (function != null && function.DISTANCE() != null) {
            return SelectExpr._SelectDistanceExpr(distance(function), alias);
        } else if (inner != null) {
            return SelectExpr._SelectInnerQuery(query(inner), alias);
        } else if (typeOf != null) {
            // Builds a case expression from the TYPEOF field, each WHEN with its type name and
            // field list, and the optional ELSE field list.
            return SelectExpr._SelectCaseExpr(CaseExpr._CaseExpr(fieldIdentifier(typeOf.fieldName()),
                    map(typeOf.whenClause(), when -> WhenExpr._WhenExpr(ident(when.fieldName()), fields(when.fieldNameList()))),
                    Optional.ofNullable(typeOf.elseClause()).map(otherwise -> ElseExpr._ElseExpr(fields(otherwise.fieldNameList())))),
                    alias);
        }
        // Either the field name or the function may be null here; field chooses whichever one is
        // present.
        return SelectExpr._SelectColumnExpr(field(entry.getRuleContext(FieldNameContext.class, 0), function), alias);
    }

    private List<Field> fields(FieldNameListContext ctx) {
        return map(need(ctx).fieldName(), name -> field(name, null));
    }

    private static FieldIdentifier fieldIdentifier(List<? extends ParserRuleContext> names) {
        // Folds the dotted parts from left to right, each new identifier taking the previous one
        // as its prefix; e.g. Owner.Name becomes Name with prefix Owner. An empty list leaves
        // null, which goes to need.
        FieldIdentifier field = null;
        for (ParserRuleContext name : names) {
            field = FieldIdentifier._FieldIdentifier(Optional.ofNullable(field), ident(name));
        }
        return need(field);
    }

    private static FieldIdentifier fieldIdentifier(FieldNameContext ctx) {
        return fieldIdentifier(need(ctx).soqlId());
    }

    /**
     * A field, possibly wrapped in up to two functions, e.g. FORMAT(MIN(Amount)).
     */
    private Field field(FieldNameContext name, SoqlFunctionContext function) {
        // A plain field name takes precedence over any function passed with it.
        if (name != null) {
            return Field._Field(fieldIdentifier(name), Optional.empty(), Optional.empty());
        }
        // The outer function's name is its first token; e.g. FORMAT in FORMAT(MIN(Amount)).
        Optional<Identifier> outer = Optional.of(ident(firstToken(need(function))));
        // For a nested call, the inner result supplies the field, and its own function becomes the
        // second function. E.g. FORMAT(MIN(Amount)) gives Amount, FORMAT and MIN. A third level
        // leaves function2 set and is rejected.
        if (function.soqlFunction() != null) {
            Field inner = field(null, function.soqlFunction());
            if (inner.function2.isPresent()) {
                throw apex.unsupported(function);
            }
            return Field._Field(inner.field, outer, inner.function1);
        } else if (function.dateFieldName() != null) {
            // When the date function has a CONVERT_TIMEZONE token, that token becomes the second
            // function.
            DateFieldNameContext date = function.dateFieldName();
            return Field._Field(fieldIdentifier(date.fieldName()), outer,
                    Optional.ofNullable(date.CONVERT_TIMEZONE()).map(AstBuilder::ident));
        } else if (function.soqlFieldsParameter() != null) {
            // A FIELDS(...) parameter becomes a one-part field identifier with no prefix.
            return Field._Field(FieldIdentifier._FieldIdentifier(Optional.empty(), ident(function.soqlFieldsParameter())),
                    outer, Optional.empty());
        } else if (function.fieldName() == null) {
            // A function with no nested call, date field, fields parameter or field name cannot be
            // represented.
            throw apex.unsupported(function);
        }
        return Field._Field(fieldIdentifier(function.fieldName()), outer, Optional.empty());
    }

    private DistanceFunctionExpr distance(SoqlFunctionContext ctx) {
        // The first location value must be a field and the second the point it is measured from.
        LocationValueContext field = need(ctx.locationValue(0));
        LocationValueContext point = need(ctx.locationValue(1));
        Geolocation location;
        // The point is either a bound Apex expression or a GEOLOCATION literal with exactly two
        // signed numbers; the numbers are kept as their source text.
        if (point.boundExpression() != null) {
            location = Geolocation._GeolocationExpr(AstBuilder.loc(point), apex.expr(point.boundExpression().expression()));
        } else if (point.GEOLOCATION() != null && point.coordinateValue().size() == 2
                && point.coordinateValue().stream().allMatch(value -> value.signedNumber() != null)) {
            location = Geolocation._GeolocationLiteral(point.coordinateValue(0).getText(), point.coordinateValue(1).getText());
        } else {
            throw apex.unsupported(point);
        }
        if (field.fieldName() == null) {
            throw apex.unsupported(field);
        }
        // The unit string loses its quotes; e.g. 'mi' becomes mi.
        return DistanceFunctionExpr._DistanceFunctionExpr(fieldIdentifier(field.fieldName()), location,
                unquote(need(ctx.StringLiteral()).getText()));
    }

    private WhereClause where(TerminalNode keyword, LogicalExpressionContext ctx) {
        return WhereClause._WhereClause(loc(keyword, ctx), logical(ctx));
    }

    private WhereExpr logical(LogicalExpressionContext ctx) {
        List<ConditionalExpressionContext> conditions = need(ctx).conditionalExpression();
        // With NOT, only the first condition is wrapped in the unary expression.
        if (ctx.NOT() != null) {
            return WhereExpr._WhereUnaryExpr(conditional(need(conditions.isEmpty() ? null : conditions.get(0))));
        } else if (conditions.size() == 1) {
            return conditional(conditions.get(0));
        }
        // Several conditions join with AND when any AND token is present, and with OR otherwise.
        return WhereExpr._WhereCompoundExpr(ctx.SOQLAND().isEmpty() ? WhereCompoundOp._QueryOr() : WhereCompoundOp._QueryAnd(),
                map(conditions, this::conditional));
    }

    private WhereExpr conditional(ConditionalExpressionContext ctx) {
        // A parenthesized group recurses into logical, so nesting to any depth becomes nested
        // expressions.
        if (ctx.logicalExpression() != null) {
            return logical(ctx.logicalExpression());
        }
        FieldExpressionContext condition = need(ctx.fieldExpression());
        QueryOp op = op(need(condition.comparisonOperator()));
        ValueContext value = need(condition.value());
        SoqlFunctionContext function = condition.soqlFunction();
        // A DISTANCE condition keeps the distance function itself on the left of the comparison.
        if (function != null && function.DISTANCE() != null) {
            return WhereExpr._WhereDistanceExpr(distance(function), op, queryExpr(value));
        }
        Field field = field(condition.fieldName(), function);
        // The right-hand side is a sub-query, a parenthesized list of values, or a single value.
        if (value.subQuery() != null) {
            return WhereExpr._WhereInnerExpr(field, op, query(value.subQuery()));
        } else if (value.valueList() != null) {
            return WhereExpr._WhereOpExprs(field, op, map(value.valueList().value(), this::queryExpr));
        }
        return WhereExpr._WhereOpExpr(field, op, queryExpr(value));
    }

    private QueryOp op(ComparisonOperatorContext ctx) {
        // The text is lower-cased before matching. getText joins token texts without hidden
        // whitespace, so NOT IN arrives as "notin".
        switch (ctx.getText().toLowerCase(Locale.ROOT)) {
            case "=": return QueryOp._QueryEqual();
            case "!=": case "<>": return QueryOp._QueryNotEqual();
            case "<": return QueryOp._QueryLessThan();
            case "<=": return QueryOp._QueryLessThanEqual();
            case ">": return QueryOp._QueryGreaterThan();
            case ">=": return QueryOp._QueryGreaterThanEqual();
            case "like": return QueryOp._QueryLike();
            case "in": return QueryOp._QueryIn();
            case "notin": return QueryOp._QueryNotIn();
            case "includes": return QueryOp._QueryIncludes();
            case "excludes": return QueryOp._QueryExcludes();
            default: throw AstBuilder.Unbuildable.INSTANCE; // broken by error recovery
        }
    }

    private QueryExpr queryExpr(ValueContext ctx) {
        Location loc = AstBuilder.loc(ctx);
        // A bound expression is handed back to the Apex builder, keeping the value's location.
        if (ctx.boundExpression() != null) {
            return QueryExpr._ApexExpr(loc, apex.expr(ctx.boundExpression().expression()));
        }
        QueryLiteral literal;
        if (ctx.NULL() != null) {
            literal = QueryLiteral._QueryNull();
        } else if (ctx.BooleanLiteral() != null) {
            // Compared case-insensitively; any boolean text other than true becomes false.
            literal = ctx.getText().equalsIgnoreCase("true") ? QueryLiteral._QueryTrue() : QueryLiteral._QueryFalse();
        } else if (ctx.StringLiteral() != null) {
            // Only the outer quotes are removed; escapes inside the string are left as written.
            literal = QueryLiteral._QueryString(unquote(ctx.getText()));
        } else if (ctx.DateLiteral() != null || ctx.TimeLiteral() != null || ctx.DateTimeLiteral() != null) {
            // Date, time and datetime values, date formulas and numbers are all kept as raw source
            // text.
            literal = QueryLiteral._QueryDateTime(ctx.getText());
        } else if (ctx.dateFormula() != null) {
            literal = QueryLiteral._QueryDateFormula(ctx.getText());
        } else if (ctx.signedNumber() != null || ctx.IntegralCurrencyLiteral() != null) {
            literal = QueryLiteral._QueryNumber(ctx.getText());
        } else {
            throw apex.unsupported(ctx);
        }
        return QueryExpr._LiteralExpr(loc, literal);
    }

    private WithClause with(WithClauseContext ctx) {
        Location loc = AstBuilder.loc(ctx);
        // WITH DATA CATEGORY gives one entry per selection: group name, selector and category
        // names. A WITH followed by a logical expression is rejected. Any other WITH keeps its
        // last token as the identifier.
        if (ctx.filteringExpression() != null) {
            return WithClause._WithDataCategories(loc, map(ctx.filteringExpression().dataCategorySelection(),
                    selection -> DataCategory._DataCategory(ident(selection.soqlId()), ident(selection.filteringSelector()),
                            map(need(selection.dataCategoryName()).soqlId(), AstBuilder::ident))));
        } else if (ctx.logicalExpression() != null) {
            throw apex.unsupported(ctx);
        }
        return WithClause._WithValue(loc, WithIdentifierClause._WithIdentifier(ident(lastToken(ctx))));
    }

    private GroupByClause groupBy(GroupByClauseContext ctx) {
        Location loc = AstBuilder.loc(ctx);
        // ROLLUP and CUBE take plain field names and never carry a HAVING clause here.
        if (ctx.ROLLUP() != null || ctx.CUBE() != null) {
            return GroupByClause._GroupByClause(loc, ctx.ROLLUP() != null ? GroupByType._GroupByRollUp() : GroupByType._GroupByCube(),
                    map(ctx.fieldName(), name -> field(name, null)), Optional.empty());
        }
        // A plain GROUP BY reuses select entries; each must be a field name or a function, and a
        // HAVING clause spans from its keyword to the end of its condition.
        return GroupByClause._GroupByClause(loc, GroupByType._GroupByPlain(),
                map(need(ctx.selectList()).selectEntry(), entry -> {
                    if (entry.fieldName() == null && entry.soqlFunction() == null) {
                        throw apex.unsupported(entry);
                    }
                    return field(entry.fieldName(), entry.soqlFunction());
                }),
                Optional.ofNullable(ctx.HAVING()).map(having -> HavingClause._HavingClause(
                        loc(having, ctx.logicalExpression()), logical(ctx.logicalExpression()))));
    }

    private OrderByClause orderBy(TerminalNode keyword, FieldOrderListContext ctx) {
        return OrderByClause._OrderByClause(loc(keyword, ctx), map(ctx.fieldOrder(), order -> {
            // Direction and null ordering stay empty when they are not written.
            Optional<OrderDirection> direction = order.ASC() != null ? Optional.of(OrderDirection._OrderAsc())
                    : order.DESC() != null ? Optional.of(OrderDirection._OrderDesc()) : Optional.empty();
            Optional<OrderNull> nulls = order.FIRST() != null ? Optional.of(OrderNull._OrderNullFirst())
                    : order.LAST() != null ? Optional.of(OrderNull._OrderNullLast()) : Optional.empty();
            SoqlFunctionContext function = order.soqlFunction();
            // A DISTANCE function orders by distance; anything else orders by a field or function
            // value.
            return function != null && function.DISTANCE() != null
                    ? OrderByExpr._OrderByDistance(distance(function), direction, nulls)
                    : OrderByExpr._OrderByValue(field(order.fieldName(), function), direction, nulls);
        }));
    }

    private LimitClause limit(LimitClauseContext ctx) {
        Location loc = AstBuilder.loc(ctx);
        // An integer literal is stored as a number; otherwise a bound Apex expression is required.
        return ctx.IntegerLiteral() != null ? LimitClause._LimitValue(loc, number(ctx, ctx.IntegerLiteral()))
                : LimitClause._LimitExpr(loc, apex.expr(need(ctx.boundExpression()).expression()));
    }

    private OffsetClause offset(OffsetClauseContext ctx) {
        Location loc = AstBuilder.loc(ctx);
        return ctx.IntegerLiteral() != null ? OffsetClause._OffsetValue(loc, number(ctx, ctx.IntegerLiteral()))
                : OffsetClause._OffsetExpr(loc, apex.expr(need(ctx.boundExpression()).expression()));
    }

    private int number(ParserRuleContext ctx, TerminalNode integer) {
        // The literal is built by the Apex builder and its value is cast to Integer.
        return (Integer) ((apex.jorje.data.ast.Expr.LiteralExpr) apex.literal(ctx, integer.getSymbol(), false)).literal;
    }

    /**
     * UPDATE TRACKING and UPDATE VIEWSTAT, in the order written.
     */
    private static Optional<UpdateStatsClause> updateStats(ParserRuleContext ctx) {
        UpdateListContext list = ctx.getRuleContext(UpdateListContext.class, 0);
        if (list == null) {
            return Optional.empty();
        }
        // Starts at the last UPDATE token directly under ctx and ends at the end of the update
        // list.
        Location loc = loc(ctx.getToken(ApexLexer.UPDATE, ctx.getTokens(ApexLexer.UPDATE).size() - 1), list);
        List<Identifier> options = new ArrayList<>();
        // The update list is a chain in which each part links to the next through updateList; this
        // walk keeps the written order.
        for (UpdateListContext part = list; part != null; part = part.updateList()) {
            options.add(ident(need(part.updateType())));
        }
        return Optional.of(UpdateStatsClause._UpdateStatsClause(loc, options));
    }

    private static String unquote(String text) {
        // Drops the first and last characters, so the text must hold at least two.
        return text.substring(1, text.length() - 1);
    }

    // SOSL

    Search search(SoslLiteralContext ctx) {
        FindClause find;
        if (ctx.FindLiteral() != null) {
            // The token holds "[FIND 'text'"; the search is the text between the quotes.
            Token token = ctx.FindLiteral().getSymbol();
            // Drops the leading bracket, trims, drops the four letters of FIND whatever their
            // case, and trims again; e.g. "[FIND 'acme'" becomes 'acme' and then acme.
            String text = token.getText().substring(1).trim().substring("find".length()).trim();
            find = FindClause._FindString(AstBuilder.loc(token, token), unquote(text));
        } else {
            BoundExpressionContext bound = need(ctx.boundExpression());
            find = FindClause._FindExpr(AstBuilder.loc(bound), apex.expr(bound.expression()));
        }
        SoslClausesContext clauses = need(ctx.soslClauses());
        Optional<WithDivisionClause> division = Optional.empty();
        Optional<WithDataCategoryClause> dataCategory = Optional.empty();
        // A later DIVISION or data-category clause replaces an earlier one. The data category is
        // kept only as source text, and other WITH kinds are ignored.
        for (SoslWithClauseContext with : clauses.soslWithClause()) {
            if (with.DIVISION() != null) {
                division = Optional.of(WithDivisionClause._DivisionString(AstBuilder.loc(with), unquote(need(with.StringLiteral()).getText())));
            } else if (with.filteringExpression() != null) {
                dataCategory = Optional.of(WithDataCategoryClause._WithDataCategoryClause(AstBuilder.loc(with),
                        AstBuilder.source(with.filteringExpression())));
            }
        }
        List<ReturningExpr> returning = new ArrayList<>();
        // Fills the list before the Search is built; without a field spec list it stays empty.
        Optional.ofNullable(clauses.fieldSpecList()).ifPresent(list -> returning(list, returning));
        return Search._Search(AstBuilder.loc(ctx), find,
                Optional.ofNullable(clauses.IN()).map(in -> InClause._InClause(loc(in, clauses.searchGroup()),
                        ident(firstToken(clauses.searchGroup())))),
                Optional.ofNullable(clauses.RETURNING()).map(keyword -> ReturningClause._ReturningClause(
                        loc(keyword, clauses.fieldSpecList()), returning)),
                division, dataCategory, Optional.ofNullable(clauses.limitClause()).map(this::limit), updateStats(clauses));
    }

    /**
     * The grammar nests each further comma-separated part in a list of its own.
     */
    private void returning(FieldSpecListContext ctx, List<ReturningExpr> returning) {
        // The recursion flattens the nested lists into one list in written order.
        returning.add(returningExpr(need(ctx.fieldSpec())));
        ctx.fieldSpecList().forEach(rest -> returning(rest, returning));
    }

    private void fields(FieldListContext ctx, List<Field> fields) {
        SoslIdContext id = ctx.soslId(0);
        // A field is either a function or a dotted SOSL name. When the list has a parenthesis, its
        // first token is kept as the function around that name.
        fields.add(id == null ? field(null, need(ctx.soqlFunction())) : Field._Field(fieldIdentifier(soslNames(id, new ArrayList<>())),
                ctx.LPAREN() == null ? Optional.empty() : Optional.of(ident(firstToken(ctx))), Optional.empty()));
        ctx.fieldList().forEach(rest -> fields(rest, fields));
    }

    private static List<IdContext> soslNames(SoslIdContext ctx, List<IdContext> names) {
        // Each nested soslId adds its next name part, giving the dotted name as a flat list.
        names.add(need(ctx.id()));
        ctx.soslId().forEach(rest -> soslNames(rest, names));
        return names;
    }

    private ReturningExpr returningExpr(FieldSpecContext ctx) {
        // The returned object's name comes from the first soslId.
        Identifier name = ident(need(ctx.soslId(0)));
        if (ctx.fieldList() == null) {
            return ReturningExpr._ReturningExpr(name, Optional.empty());
        }
        List<Field> fields = new ArrayList<>();
        fields(ctx.fieldList(), fields);
        // The select part exists only when fields are listed; its WHERE, ORDER BY, LIMIT and
        // OFFSET reuse the SOQL converters.
        return ReturningExpr._ReturningExpr(name, Optional.of(ReturningSelectExpr._ReturningSelectExpr(fields,
                Optional.ofNullable(ctx.WHERE()).map(where -> where(where, ctx.logicalExpression())),
                Optional.ofNullable(ctx.ORDER()).map(order -> orderBy(order, need(ctx.fieldOrderList()))),
                Optional.ofNullable(ctx.limitClause()).map(this::limit),
                Optional.ofNullable(ctx.offsetClause()).map(this::offset))));
    }
}
