/*
 * Parses Apex source with comments collected and checks the raw syntax tree, its locations, the
 * collected comments and recovery from errors. One large class exercises the grammar: a reflective
 * walk gathers every data-model node class found in the tree and compares them with the nested
 * variants of the statement, expression, creator, member, when and annotation-value types. A
 * failure names the variants that were never produced. Other tests compare tree text with
 * locations stripped out, covering triggers, SOQL and SOSL queries, and a source with two syntax
 * errors.
 */
package apex.jorje.semantic.compiler.parser;

import apex.jorje.data.Identifiers;
import apex.jorje.data.Locations;
import apex.jorje.data.ast.AnnotationValue;
import apex.jorje.data.ast.BlockMember;
import apex.jorje.data.ast.ClassDecl;
import apex.jorje.data.ast.CompilationUnit;
import apex.jorje.data.ast.Expr;
import apex.jorje.data.ast.NewObject;
import apex.jorje.data.ast.Stmnt;
import apex.jorje.data.ast.WhenBlock;
import apex.jorje.data.ast.WhenCase;
import apex.jorje.data.soql.Query;
import apex.jorje.semantic.compiler.parser.ParserEngine.HiddenTokenBehavior;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParserEngineTest {

    @BeforeAll
    static void keepOffsets() {
        // The asserted locations hold start and end offsets as well as line and column, and all
        // four are compared below.
        Locations.useIndexFactory();
    }

    private static ParseResult parse(String... lines) {
        // Lines are joined with single newlines, so each line break counts as one character in the
        // offsets asserted below.
        return ParserEngine.get(HiddenTokenBehavior.COLLECT_COMMENTS).parse(String.join("\n", lines));
    }

    /** The tree's text without its locations. */
    private static String shape(Object node) {
        // Removes each loc = (...) field together with a following comma and space, so expected
        // strings compare structure only.
        return String.valueOf(node).replaceAll("loc = \\([^)]*\\)(, )?", "");
    }

    /** The names of every data-model class in the tree. */
    private static void collect(Object node, Set<String> kinds) throws IllegalAccessException {
        // Lists and Optionals are unwrapped. Any other value counts only if its class lies under
        // apex.jorje.data, which stops the walk at strings and other leaf values.
        if (node instanceof List) {
            for (Object element : (List<?>) node) {
                collect(element, kinds);
            }
        } else if (node instanceof Optional) {
            collect(((Optional<?>) node).orElse(null), kinds);
        } else if (node != null && node.getClass().getName().startsWith("apex.jorje.data.")) {
            kinds.add(node.getClass().getName());
            // Only public fields are followed. Static ones are passed on as null so that constants
            // are not walked as children.
            for (java.lang.reflect.Field field : node.getClass().getFields()) {
                // Only public fields are followed. Static ones are passed on as null so that
                // constants are not walked as children.
                collect(Modifier.isStatic(field.getModifiers()) ? null : field.get(node), kinds);
            }
        }
    }

    /**
     * Keeps the public member classes of type that are also its subtypes, then removes the absent
     * ones by simple name. Nested names take the form Outer$Inner, which is how the absent names
     * are matched.
     */
    private static Set<String> variants(Class<?> type, String... absent) {
        Set<String> names = Arrays.stream(type.getClasses()).filter(type::isAssignableFrom).map(Class::getName)
                .collect(Collectors.toSet());
        names.removeAll(Arrays.stream(absent).map(name -> type.getName() + "$" + name).collect(Collectors.toList()));
        return names;
    }

    @Test
    void classWithEveryDeclarationStatementAndExpression() throws IllegalAccessException {
        // Each line packs several constructs so that, between them, every variant checked below
        // appears. The string literal holds an emoji as two UTF-16 escape units.
        String[] source = {
            "/** Doc. */ @IsTest(SeeAllData=false) public with sharing class Outer extends Base implements I {",
            "    static { Integer s = 1; }",
            "    { x = 2; }",
            "    @Bar(a=true b=5 c='s') private static final Integer[] arr = new Integer[]{1};",
            "    interface Inner extends I { void run(String a); }",
            "    enum Color { RED, GREEN }",
            "    @Foo('x') virtual class Nested { }",
            "    Outer(final Integer a) { this(a, 1); }",
            "    Outer(Integer a, Integer b) { super(a); }",
            "    public Integer p { get; private set { p = value; } }",
            "    public override String m(List<String> names) {",
            "        String s = '\uD83D\uDE00'; Integer n = s.length();",
            "        if (n > 1) { return null; } else if (n == 0) n++; else { --n; }",
            "        for (Integer i = 0; i < 10; i += 2) { continue; }",
            "        for (Account acc : [SELECT Id FROM Account]) { break; }",
            "        while (n != 0) n -= 1; do { n = n << 1; } while (n <= 5 && !(n >= 2));",
            "        try { throw new MyException('x'); } catch (MyException e) { } finally { }",
            "        insert acc; update acc; upsert acc Account.Id; delete acc; undelete acc; merge acc acc;",
            "        System.runAs(u) { n = (Integer) o; }",
            "        switch on n { when 1, -2 { } when else { } } switch on o { when Account a { } when RED { } }",
            "        Boolean b = o instanceof Account ? true : false; Type t = Outer.class;",
            "        n = super.hashCode() + this.x + arr[0] + Trigger.new.size();",
            "        Object v = Package.Version.Request; List<List<SObject>> r = [FIND 'x' RETURNING Account];",
            "        Object c = new List<Integer>(); c = new Set<String>{'a'}; c = new Set<String>(); c = new Map<String, Integer>{'a' => 1};",
            "        c = new Map<String, Integer>(); c = new Account(Name = 'x'); return a?.b.c(1L, 1.5, 2.5d);",
            "    }",
            "}"};
        ParseResult result = parse(source);
        assertEquals(List.of(), result.getErrors());
        assertEquals(List.of(Identifiers.newIdentifier(Locations.loc(0, 11, 1, 1), "/** Doc. */")), result.getComments());

        Set<String> kinds = new HashSet<>();
        collect(result.getUnit(), kinds);
        // The two Java-prefixed expression variants are not expected from this source; every other
        // listed variant must appear.
        for (Set<String> expected : List.of(variants(Stmnt.class), variants(Expr.class, "JavaMethodCallExpr", "JavaVariableExpr"),
                variants(NewObject.class), variants(BlockMember.class), variants(WhenBlock.class),
                variants(WhenCase.class), variants(AnnotationValue.class))) {
            // The message is built only on failure and lists just the variants not found.
            assertTrue(kinds.containsAll(expected), () -> "missing " + expected.stream().filter(kind -> !kinds.contains(kind))
                    .collect(Collectors.toList()));
        }

        // The class starts at offset 12, just past the doc comment and its space, which is column
        // 13 where @IsTest begins. It ends at the final character of the joined source.
        ClassDecl outer = ((CompilationUnit.ClassDeclUnit) result.getUnit()).body;
        assertEquals(Locations.loc(12, String.join("\n", source).length(), 1, 13), outer.loc);
        // The annotation and both keywords appear as modifiers in written order, with "with
        // sharing" kept as a single keyword.
        assertEquals("[Annotation(name = IsTest, parameters = [AnnotationKeyValue(key = SeeAllData, value = FalseAnnotationValue())]), "
                + "KeywordModifier(keyword = public), KeywordModifier(keyword = with sharing)]", shape(outer.modifiers));
        // Member 6 is the first Outer constructor, counted after the two initializer blocks, the
        // field, the interface, the enum and the nested class. A constructor has no return type.
        assertEquals(Optional.empty(), ((BlockMember.MethodMember) outer.members.get(6)).methodDecl.type);
        // Member 8 is property p. Its get accessor has no body, so its stmnt is empty.
        assertEquals("Optional[PropertyGetter(modifiers = [], stmnt = Optional.empty)]",
                shape(((BlockMember.PropertyMember) outer.members.get(8)).propertyDecl.getter));

        // Member 9 is method m. Statements are counted through the whole body, and each statement
        // written on a shared line counts separately.
        List<Stmnt> stmnts = ((Stmnt.BlockStmnt) ((BlockMember.MethodMember) outer.members.get(9)).methodDecl.stmnt.get()).stmnts;
        // After the two UTF-16 units of the emoji: column 34, offsets counted in UTF-16 units.
        int start = String.join("\n", source).indexOf("n = s.length()");
        // The location spans only n = s.length(), so its end offset is its start plus that text's
        // length.
        assertEquals(Locations.loc(start, start + "n = s.length()".length(), 12, 34),
                ((Stmnt.VariableDeclStmnt) stmnts.get(1)).variableDecls.decls.get(0).loc);
        // s.length() has no receiver expression; both s and length are held together in names.
        assertEquals("Optional[MethodCallExpr(dottedExpr = Optional.empty, isSafeNav = false, names = [s, length], inputParameters = [])]",
                shape(((Stmnt.VariableDeclStmnt) stmnts.get(1)).variableDecls.decls.get(0).assignment));
        // The if and the else if give two blocks inside one statement.
        assertEquals(2, ((Stmnt.IfElseStmnt) stmnts.get(2)).ifBlocks.size());
        // Statement 15 is the first switch. -2 is parsed as one negative literal, not as a
        // negation applied to 2.
        assertEquals("[LiteralExpr(type = INTEGER, literal = 1), LiteralExpr(type = INTEGER, literal = -2)]",
                shape(((WhenBlock.ValueWhen) ((Stmnt.SwitchStmnt) stmnts.get(15)).whenBlocks.get(0)).whenCases.stream()
                        .map(whenCase -> ((WhenCase.LiteralCase) whenCase).expr).collect(Collectors.toList())));
        // Statement 27 is c = new Account(Name = 'x'). Named field values give the key-value
        // creator, and the string literal is stored without its quotes.
        assertEquals("NewKeyValue(type = Account, keyValues = [NameValueParameter(name = Name, value = "
                + "LiteralExpr(type = STRING, literal = x))])", shape(((Expr.NewExpr) ((Expr.AssignmentExpr)
                ((Stmnt.ExpressionStmnt) stmnts.get(27)).expr).right).creator));
        // Statement 28 returns a?.b.c(...). The safe-navigation flag is set on the call and a is
        // held as a separate receiver. The arguments 1L, 1.5 and 2.5d are typed long, decimal and
        // double, so an unsuffixed 1.5 is decimal.
        assertEquals("Optional[MethodCallExpr(dottedExpr = Optional[VariableExpr(dottedExpr = Optional.empty, isSafeNav = false, "
                + "names = [a])], isSafeNav = true, names = [b, c], inputParameters = [LiteralExpr(type = LONG, literal = 1), "
                + "LiteralExpr(type = DECIMAL, literal = 1.5), LiteralExpr(type = DOUBLE, literal = 2.5)])]",
                shape(((Stmnt.ReturnStmnt) stmnts.get(28)).expr));
    }

    @Test
    void triggerUnit() {
        ParseResult result = parse("trigger AccountTrigger on Account (before insert, after update) {",
                "    for (Account a : Trigger.new) { a.Name = 'x'; }", "}");
        assertEquals(List.of(), result.getErrors());
        CompilationUnit.TriggerDeclUnit trigger = (CompilationUnit.TriggerDeclUnit) result.getUnit();
        // The target and the usages print as lists, with the usages in declared order.
        assertEquals("AccountTrigger on [Account] [before insert, after update]",
                trigger.name + " on " + trigger.target + " " + trigger.usages);
        Stmnt.ForEachStmnt loop = (Stmnt.ForEachStmnt) ((Stmnt.BlockStmnt) trigger.stmnt).stmnts.get(0);
        // Trigger.new becomes its own expression kind that names the variable, not a dotted
        // variable reference.
        assertEquals("TriggerVariableExpr(variable = new)", shape(loop.expr));
        // The first line and its newline take 66 characters, and Trigger starts at column 22, so
        // the start is 66 + 21 = 87. Adding the 11 characters of Trigger.new gives the end, 98.
        assertEquals(Locations.loc(87, 98, 2, 22), Locations.from(loop.expr));
    }

    @Test
    void errorsAreReportedAndTheRestStillParses() {
        ParseResult result = parse("public class Broken {",
                "    void m() { Integer x = 1 +; }",
                "    Object c = a ?? b;",
                "    void later() { }",
                "}");
        assertEquals(List.of("(2, 30, 51, 52) Unexpected token '+'", "(3, 16, 71, 77) Unsupported syntax: ??"),
                result.getErrors().stream().map(error -> error.getLoc() + " " + error.getError()).collect(Collectors.toList()));
        List<BlockMember> members = ((CompilationUnit.ClassDeclUnit) result.getUnit()).body.members;
        // The last member is still the later method, so parsing recovered after both errors.
        assertEquals("later", ((BlockMember.MethodMember) members.get(members.size() - 1)).methodDecl.name.getValue());
    }

    @Test
    void soqlAndSoslQueries() {
        ParseResult result = parse("class Q {", "    Object q = [SELECT Id, COUNT(Name) total FROM Account a WHERE Name = :names[0] "
                + "AND Amount > 5 ORDER BY Name DESC NULLS LAST LIMIT 10];",
                "    Object s = [FIND 'acme*' IN NAME FIELDS RETURNING Account(Id WHERE Name LIKE 'a%' LIMIT 2), Contact LIMIT 5];", "}");
        assertEquals(List.of(), result.getErrors());
        List<BlockMember> members = ((CompilationUnit.ClassDeclUnit) result.getUnit()).body.members;
        // The first field's initializer is the SOQL expression.
        Query query = ((Expr.SoqlExpr) ((BlockMember.FieldMember) members.get(0)).variableDecls.decls.get(0).assignment.get()).query;
        // COUNT(Name) is kept as the same field with function1 set, and total becomes its alias.
        assertEquals("SelectColumnClause(exprs = [SelectColumnExpr(field = Field(field = FieldIdentifier(entity = Optional.empty, "
                + "field = Id), function1 = Optional.empty, function2 = Optional.empty), alias = Optional.empty), SelectColumnExpr("
                + "field = Field(field = FieldIdentifier(entity = Optional.empty, field = Name), function1 = Optional[COUNT], "
                + "function2 = Optional.empty), alias = Optional[total])])", shape(query.select));
        // The AND-joined conditions become one compound expression. The bind :names[0] holds an
        // Apex expression, while the bare 5 stays a query number.
        assertEquals("Optional[WhereClause(expr = WhereCompoundExpr(op = QueryAnd, expr = [WhereOpExpr(field = Field(field = "
                + "FieldIdentifier(entity = Optional.empty, field = Name), function1 = Optional.empty, function2 = Optional.empty), "
                + "op = QueryEqual, expr = ApexExpr(expr = ArrayExpr(expr = VariableExpr(dottedExpr = Optional.empty, "
                + "isSafeNav = false, names = [names]), index = LiteralExpr(type = INTEGER, literal = 0)))), WhereOpExpr(field = "
                + "Field(field = FieldIdentifier(entity = Optional.empty, field = Amount), function1 = Optional.empty, function2 = "
                + "Optional.empty), op = QueryGreaterThan, expr = LiteralExpr(literal = QueryNumber(literal = 5)))]))]",
                shape(query.where));
        // Sort direction and nulls ordering are separate optionals, and the FROM alias a stays
        // with its table.
        assertEquals("Optional[OrderByClause(exprs = [OrderByValue(field = Field(field = FieldIdentifier(entity = Optional.empty, "
                + "field = Name), function1 = Optional.empty, function2 = Optional.empty), direction = Optional[OrderDesc], "
                + "nullOrder = Optional[OrderNullLast])])] Optional[LimitValue(i = 10)] [FromExpr(table = FieldIdentifier("
                + "entity = Optional.empty, field = Account), alias = Optional[a])]",
                shape(query.orderBy) + " " + shape(query.limit) + " " + shape(query.from.exprs));

        Expr.SoslExpr search = (Expr.SoslExpr) ((BlockMember.FieldMember) members.get(1)).variableDecls.decls.get(0).assignment.get();
        // The search string loses its quotes. LIMIT 2 sits inside the Account returning clause,
        // while the trailing LIMIT 5 belongs to the whole search, not to Contact.
        assertEquals("Search(find = FindString(search = acme*), in = Optional[InClause(scope = NAME)], returning = Optional["
                + "ReturningClause(exprs = [ReturningExpr(name = Account, select = Optional[ReturningSelectExpr(fields = [Field("
                + "field = FieldIdentifier(entity = Optional.empty, field = Id), function1 = Optional.empty, function2 = "
                + "Optional.empty)], where = Optional[WhereClause(expr = WhereOpExpr(field = Field(field = FieldIdentifier("
                + "entity = Optional.empty, field = Name), function1 = Optional.empty, function2 = Optional.empty), op = "
                + "QueryLike, expr = LiteralExpr(literal = QueryString(literal = a%))))], orderBy = Optional.empty, limit = "
                + "Optional[LimitValue(i = 2)], offset = Optional.empty)]), ReturningExpr(name = Contact, select = "
                + "Optional.empty)])], division = Optional.empty, dataCategory = Optional.empty, limit = Optional[LimitValue("
                + "i = 5)], updateStats = Optional.empty)", shape(search.search));
    }
}
