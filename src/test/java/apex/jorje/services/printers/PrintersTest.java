/*
 * Builds syntax-tree nodes directly through their factory methods, all at location NONE, and
 * prints them with the shared printer factory. The tests check which parentheses expressions get,
 * how new-object initialisers look, and the canonical SOQL and SOSL text. They also check whether
 * the print context passed in ends up marked as an aggregate query. The helpers at the end build
 * identifiers, fields and queries, and every query they build carries LIMIT 10.
 */
package apex.jorje.services.printers;

import apex.jorje.data.Identifier;
import apex.jorje.data.Identifiers;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.*;
import apex.jorje.data.soql.*;
import apex.jorje.data.sosl.*;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static apex.jorje.data.Locations.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrintersTest {

    /**
     * One factory from the printer utility's singleton serves every test. Each print call gets its
     * own fresh context.
     */
    private static final PrinterFactory FACTORY = PrinterUtil.get().getFactory();

    @Test
    void expressionsGetOnlyTheNeededParentheses() {
        Expr sum = Expr._BinaryExpr(NONE, variable("a"), BinaryOp.ADDITION, variable("b"));
        Expr product = Expr._BinaryExpr(NONE, sum, BinaryOp.MULTIPLICATION, variable("c"));
        // The sum sits under a multiplication, which binds tighter, so it needs parentheses. The
        // product is the left operand of a subtraction, which binds looser, so it prints bare.
        assertEquals("(a + b) * c - d", print(Expr._BinaryExpr(NONE, product, BinaryOp.SUBTRACTION, variable("d"))));

        Expr condition = Expr._BooleanExpr(NONE, variable("a"), BooleanOp.GREATER_THAN, literal(LiteralType.INTEGER, 0));
        Expr ternary = Expr._TernaryExpr(NONE, condition, variable("b"), Expr._TernaryExpr(NONE, variable("p"), sum, variable("q")));
        // A ternary in the else branch of a ternary, or on the right of an assignment, prints
        // without parentheses. The next case shows that a ternary used as the condition gets them.
        assertEquals("x = a > 0 ? b : p ? a + b : q", print(Expr._AssignmentExpr(NONE, variable("x"), AssignmentOp.EQUALS, ternary)));
        assertEquals("(p ? a + b : q) ? b : c", print(Expr._TernaryExpr(NONE,
                Expr._TernaryExpr(NONE, variable("p"), sum, variable("q")), variable("b"), variable("c"))));

        Expr or = Expr._BooleanExpr(NONE, variable("y"), BooleanOp.OR, variable("z"));
        // NOT binds tighter than AND and prints bare, while OR under AND is parenthesised.
        assertEquals("!x && (y || z)", print(Expr._BooleanExpr(NONE,
                Expr._PrefixExpr(NONE, PrefixOp.NOT, variable("x")), BooleanOp.AND, or)));
        // Arguments are joined with ", ", and a sum used as an argument needs no parentheses.
        Expr call = Expr._MethodCallExpr(NONE, Optional.empty(), false, names("a", "b"), List.of(variable("c"), sum));
        // Negating a binary expression wraps it in parentheses, and a LONG literal prints with an
        // L suffix.
        assertEquals("-(a.b(c, a + b) + 1L)", print(Expr._PrefixExpr(NONE, PrefixOp.NEGATIVE,
                Expr._BinaryExpr(NONE, call, BinaryOp.ADDITION, literal(LiteralType.LONG, 1L)))));
    }

    @Test
    void newObjectsPrintTypesAndInitialisers() {
        TypeRef string = type("String");
        List<MapLiteralKeyValue> pairs = List.of(MapLiteralKeyValue._MapLiteralKeyValue(
                literal(LiteralType.STRING, "a"), literal(LiteralType.INTEGER, 1)));
        // Map type arguments are joined with ", ", pairs print as key => value inside braces, and
        // string literals use single quotes.
        assertEquals("new Map<String, Integer>{'a' => 1}",
                print(Expr._NewExpr(NONE, NewObject._NewMapLiteral(List.of(string, type("Integer")), pairs))));
        NameValueParameter name = NameValueParameter._NameValueParameter(id("Name"), literal(LiteralType.STRING, "x"));
        // Name-value initialisers print as Name = value inside parentheses. With an empty list,
        // only empty parentheses remain.
        assertEquals("new Account(Name = 'x')", print(Expr._NewExpr(NONE, NewObject._NewKeyValue(type("Account"), List.of(name)))));
        assertEquals("new Account()", print(Expr._NewExpr(NONE, NewObject._NewKeyValue(type("Account"), List.of()))));
        // An array type reference inside a List prints as the dotted class name followed by [].
        assertEquals("new List<Outer.Inner[]>()", print(Expr._NewExpr(NONE, NewObject._NewListInit(
                List.of(new TypeRefs.ArrayTypeRef(new TypeRefs.ClassTypeRef(names("Outer", "Inner"), List.of()))), Optional.empty()))));
    }

    @Test
    void queriesPrintCanonicalSoqlAndMarkAggregates() {
        // Used below as the subquery of a NOT IN. Like every query from the helper, it prints with
        // LIMIT 10.
        Query contacts = query(List.of(column(field("AccountId"))), "Contact", Optional.empty(), Optional.empty(), Optional.empty());
        // A unary where-expression prints as NOT and is parenthesised when it sits inside a
        // compound.
        WhereExpr not = WhereExpr._WhereUnaryExpr(WhereExpr._WhereOpExpr(field("Industry"), QueryOp._QueryLike(), string("Tech%")));
        // The four AND operands cover a negated LIKE, an IN over a literal list, a NOT IN subquery
        // and a bound Apex expression, which prints with a leading colon.
        WhereExpr and = WhereExpr._WhereCompoundExpr(WhereCompoundOp._QueryAnd(), List.of(not,
                WhereExpr._WhereOpExprs(field("Id"), QueryOp._QueryIn(), List.of(string("1"), string("2"))),
                WhereExpr._WhereInnerExpr(field("Id"), QueryOp._QueryNotIn(), contacts),
                WhereExpr._WhereOpExpr(field("OwnerId"), QueryOp._QueryEqual(), QueryExpr._ApexExpr(NONE, variable("user", "Id")))));
        // The expected text shows both the outer OR and the AND nested in it wrapped in
        // parentheses.
        WhereExpr where = WhereExpr._WhereCompoundExpr(WhereCompoundOp._QueryOr(), List.of(
                WhereExpr._WhereOpExpr(field("Name"), QueryOp._QueryEqual(), string("x")), and));
        OrderByClause orderBy = OrderByClause._OrderByClause(NONE, List.of(OrderByExpr._OrderByValue(field("Name"),
                Optional.of(OrderDirection._OrderAsc()), Optional.of(OrderNull._OrderNullFirst()))));
        Query accounts = query(List.of(column(field("Id")), column(field("Name"))), "Account",
                Optional.of(WhereClause._WhereClause(NONE, where)), Optional.of(orderBy), Optional.empty());
        // A fresh context starts unmarked, and the printer sets the aggregate flag on it while
        // printing.
        PrintContext ctx = PrintContexts.empty();
        assertEquals("SELECT Id, Name FROM Account WHERE (Name = 'x' OR ((NOT Industry LIKE 'Tech%') AND Id IN ('1', '2')"
                + " AND Id NOT IN (SELECT AccountId FROM Contact LIMIT 10) AND OwnerId = :user.Id)) ORDER BY Name ASC NULLS FIRST LIMIT 10",
                FACTORY.queryPrinter().print(accounts, ctx));
        // Plain columns with no grouping leave the context non-aggregate.
        assertFalse(ctx.isAggregate());

        // The second argument names a function, so this field prints as max(Amount). The alias
        // "total" is added by the select column below.
        Field max = Field._Field(FieldIdentifier._FieldIdentifier(Optional.empty(), id("Amount")), Optional.of(id("max")), Optional.empty());
        PrintContext aggregate = PrintContexts.empty();
        // Printing a SOQL expression through the expression printer wraps the query in square
        // brackets.
        assertEquals("[SELECT max(Amount) total FROM Opportunity LIMIT 10]", FACTORY.exprPrinter().print(Expr._SoqlExpr(NONE, query(
                List.of(SelectExpr._SelectColumnExpr(max, Optional.of(id("total")))), "Opportunity",
                Optional.empty(), Optional.empty(), Optional.empty())), aggregate));
        assertTrue(aggregate.isAggregate());
        PrintContext grouped = PrintContexts.empty();
        // Only the side effect on the context is checked. A GROUP BY marks the query aggregate
        // even without an aggregate function.
        FACTORY.queryPrinter().print(query(List.of(column(field("Name"))), "Account", Optional.empty(), Optional.empty(),
                Optional.of(GroupByClause._GroupByClause(NONE, GroupByType._GroupByPlain(), List.of(field("Name")), Optional.empty()))), grouped);
        assertTrue(grouped.isAggregate());
    }

    @Test
    void searchesPrintCanonicalSosl() {
        // Two fields with a WHERE clause, printed inside parentheses after the object name.
        ReturningSelectExpr select = ReturningSelectExpr._ReturningSelectExpr(List.of(field("Id"), field("Name")),
                Optional.of(WhereClause._WhereClause(NONE, WhereExpr._WhereOpExpr(field("Name"), QueryOp._QueryEqual(), string("x")))),
                Optional.empty(), Optional.empty(), Optional.empty());
        // The IN clause's identifier "all" prints as "IN ALL FIELDS". Contact has no select, so it
        // prints bare. The search's own limit of 5 appears after the returning list.
        Search search = Search._Search(NONE, FindClause._FindString(NONE, "x"),
                Optional.of(InClause._InClause(NONE, id("all"))), Optional.of(ReturningClause._ReturningClause(NONE, List.of(
                        ReturningExpr._ReturningExpr(id("Account"), Optional.of(select)), ReturningExpr._ReturningExpr(id("Contact"), Optional.empty())))),
                Optional.empty(), Optional.empty(), Optional.of(LimitClause._LimitValue(NONE, 5)), Optional.empty());
        assertEquals("[FIND 'x' IN ALL FIELDS RETURNING Account(Id, Name WHERE Name = 'x'), Contact LIMIT 5]",
                print(Expr._SoslExpr(NONE, search)));
    }

    private static String print(Expr expr) {
        return FACTORY.exprPrinter().print(expr, PrintContexts.empty());
    }

    /**
     * Only the select list, table, where, order-by and group-by vary. Every other optional clause
     * is empty, and the limit is fixed at 10.
     */
    private static Query query(List<SelectExpr> select, String table, Optional<WhereClause> where,
            Optional<OrderByClause> orderBy, Optional<GroupByClause> groupBy) {
        return Query._Query(NONE, SelectClause._SelectColumnClause(NONE, select),
                FromClause._FromClause(NONE, List.of(FromExpr._FromExpr(FieldIdentifier._FieldIdentifier(Optional.empty(), id(table)), Optional.empty()))),
                Optional.empty(), where, Optional.empty(), groupBy, orderBy, Optional.of(LimitClause._LimitValue(NONE, 10)),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * A plain field with no function and no further qualifier.
     */
    private static Field field(String name) {
        return Field._Field(FieldIdentifier._FieldIdentifier(Optional.empty(), id(name)), Optional.empty(), Optional.empty());
    }

    private static SelectExpr column(Field field) {
        return SelectExpr._SelectColumnExpr(field, Optional.empty());
    }

    private static QueryExpr string(String value) {
        return QueryExpr._LiteralExpr(NONE, QueryLiteral._QueryString(value));
    }

    /**
     * Dotted access from several names, so variable("user", "Id") prints as user.Id.
     */
    private static Expr variable(String... names) {
        return Expr._VariableExpr(NONE, Optional.empty(), false, names(names));
    }

    private static Expr literal(LiteralType type, Object value) {
        return Expr._LiteralExpr(NONE, type, value);
    }

    private static TypeRef type(String name) {
        return new TypeRefs.ClassTypeRef(names(name), List.of());
    }

    private static List<Identifier> names(String... names) {
        return Arrays.stream(names).map(PrintersTest::id).toList();
    }

    /**
     * Every identifier gets location 1,1, unlike the nodes above, which use NONE.
     */
    private static Identifier id(String name) {
        return Identifiers.newIdentifier(Locations.loc(1, 1), name);
    }
}
