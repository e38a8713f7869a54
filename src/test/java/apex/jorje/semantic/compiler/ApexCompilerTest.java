/*
 * Compiles Apex sources through the additional-validate stage and checks what the compiler binds,
 * reports and prints. A shared helper turns source strings into one compilation input with stub
 * access and query validators and an optional visitor that walks the bound tree. The Bindings
 * visitor records, in visit order, what each reference, call and constructor resolved to. Tests
 * compare those records, the error messages with their line and column, the test modifiers found
 * by walking methods, and the printed form of a method body.
 */
package apex.jorje.semantic.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import apex.jorje.data.Locations;
import apex.jorje.semantic.ast.compilation.UserClass;
import apex.jorje.semantic.ast.expression.MethodCallExpression;
import apex.jorje.semantic.ast.expression.NewObjectExpression;
import apex.jorje.semantic.ast.expression.ReferenceExpression;
import apex.jorje.semantic.ast.expression.VariableExpression;
import apex.jorje.semantic.ast.member.Method;
import apex.jorje.semantic.ast.visitor.AdditionalPassScope;
import apex.jorje.semantic.ast.visitor.AstVisitor;
import apex.jorje.semantic.ast.visitor.StackScope;
import apex.jorje.semantic.common.PrintVisitor;
import apex.jorje.semantic.common.TestAccessEvaluator;
import apex.jorje.semantic.common.TestQueryValidators;
import apex.jorje.semantic.compiler.parser.ParserEngine.HiddenTokenBehavior;
import apex.jorje.semantic.compiler.sfdc.NoopCompilerProgressCallback;
import apex.jorje.semantic.symbol.member.Member;
import apex.jorje.services.exception.CompilationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApexCompilerTest {
    private static final String HELPER = "public class Helper {\n"
            + "    public static Integer LIMIT_VALUE = 5;\n"
            + "    public String label { get; set; }\n"
            + "    public Helper(String label) { this.label = label; }\n"
            + "    public Integer twice(Integer value) { return value * 2; }\n"
            + "    public Integer twice(String value) { return 0; }\n"
            + "}";
    private static final String CLIENT = "public class Client {\n"
            + "    public Integer run(Integer count) {\n"
            + "        Helper h = new Helper('x');\n"
            + "        Integer total = h.twice(count) + Helper.LIMIT_VALUE;\n"
            + "        h.label = 'y';\n"
            + "        return total;\n"
            + "    }\n"
            + "}";

    /**
     * Runs once before any compile so that every location made here comes from the index factory;
     * the asserted lines and columns are read from those locations.
     */
    @BeforeAll
    static void useIndexLocations() {
        Locations.useIndexFactory();
    }

    /**
     * All sources go into one input, so classes in different units can resolve each other. The
     * visitor may be null when only errors or the tree are checked. Tests read the returned units
     * by position, in source order.
     */
    private static List<CodeUnit> compile(AstVisitor<AdditionalPassScope> visitor, String... sources) {
        List<SourceFile> files = Arrays.stream(sources).map(source -> SourceFile.builder().setBody(source).build())
                .collect(Collectors.toList());
        return ApexCompiler.builder()
                .setInput(new CompilationInput(files, null, new TestAccessEvaluator(), new TestQueryValidators.Noop(),
                        visitor, NoopCompilerProgressCallback.get()))
                .setValidationSettings(ValidationSettings.builder().build())
                .setHiddenTokenBehavior(HiddenTokenBehavior.IGNORE)
                .build()
                .compile(CompilerStage.ADDITIONAL_VALIDATE);
    }

    /**
     * Records what each reference in the code is bound to, as "name -> binding".
     */
    private static final class Bindings extends AstVisitor<AdditionalPassScope> {
        /**
         * Entries are added at visitEnd, so an inner expression is recorded before the expression
         * that contains it, as the expected lists show.
         */
        private final List<String> found = new ArrayList<>();

        @Override
        protected boolean defaultVisit() {
            // Returning true keeps the walk descending through node kinds not overridden here, so
            // nested expressions are reached.
            return true;
        }

        @Override
        public void visitEnd(NewObjectExpression node, AdditionalPassScope scope) {
            // Takes the bound constructor and its first parameter type. For new Helper('x') this
            // records Helper(String).
            found.add("new " + node.getMethodName() + " -> " + node.getConstructor().get().getDefiningType() + "("
                    + node.getConstructor().get().getParameterTypes().get(0) + ")");
        }

        @Override
        public void visitEnd(MethodCallExpression node, AdditionalPassScope scope) {
            // A call whose method did not resolve adds nothing, so an unbound call such as
            // undefined(count) leaves no entry.
            node.getMethod().ifPresent(method -> found.add(node.getMethodName() + " -> " + method));
        }

        @Override
        public void visitEnd(ReferenceExpression node, AdditionalPassScope scope) {
            // Records the dotted names, the context and the member type of each resolved variable.
            // Helper.LIMIT_VALUE gives [Helper] -> STATIC [] because a type name binds no
            // variable, while h.twice gives [h] -> OBJECT [LOCAL].
            found.add(node.getNames() + " -> " + node.getContext() + " " + node.getVariables().stream()
                    .map(Member::getMemberType).collect(Collectors.toList()));
        }

        @Override
        public void visitEnd(VariableExpression node, AdditionalPassScope scope) {
            // Unresolved variables are skipped, which lets the broken-source test still check the
            // variables that did bind.
            if (node.getVariable() == null) {
                return;
            }
            found.add(node.getIdentifier() + " -> " + node.getVariable().getMemberType() + " of "
                    + node.getVariable().getDefiningType() + " at " + node.getVariable().getLoc().getLine());
        }
    }

    @Test
    void bindsReferencesAcrossUnitsCompiledTogether() {
        Bindings bindings = new Bindings();
        List<CodeUnit> units = compile(bindings, HELPER, CLIENT);

        assertEquals(List.of(), units.stream().flatMap(unit -> unit.getErrors().stream())
                .map(CompilationException::getError).collect(Collectors.toList()));
        // Helper's own body is listed first. this.label shows as an empty-name reference in OBJECT
        // context, and h.twice(count) picks the Integer overload of twice.
        assertEquals(List.of("LIMIT_VALUE -> FIELD of Helper at 2",
                "[] -> OBJECT []", "label -> PROPERTY of Helper at 3", "label -> LOCAL of Helper at 4",
                "value -> LOCAL of Helper at 5",
                "new Helper -> Helper(String)", "h -> LOCAL of Client at 3",
                "[h] -> OBJECT [LOCAL]", "count -> LOCAL of Client at 2", "twice -> Helper.twice(Integer)",
                "[Helper] -> STATIC []", "LIMIT_VALUE -> FIELD of Helper at 2", "total -> LOCAL of Client at 4",
                "[h] -> OBJECT [LOCAL]", "label -> PROPERTY of Helper at 3",
                "total -> LOCAL of Client at 4"), bindings.found);
    }

    @Test
    void reportsUnknownTypeAndMethodWhereWrittenAndBindsTheRest() {
        Bindings bindings = new Bindings();
        // Each body line holds either one fault or a reference that must still bind in spite of
        // the faults.
        CodeUnit unit = compile(bindings, "public class Broken {\n"
                + "    void run(Integer count) {\n"
                + "        Missing thing = null;\n"
                + "        undefined(count);\n"
                + "        thing = null;\n"
                + "        thing.size = count.nope;\n"
                + "    }\n"
                + "}").get(0);

        assertEquals(List.of("3:9 Invalid type: Missing", "4:9 Method does not exist or incorrect signature: "
                + "undefined(Integer) from the type Broken", "6:28 Variable does not exist: Integer.nope"),
                unit.getErrors().stream()
                .map(error -> error.getLoc().getLine() + ":" + error.getLoc().getColumn() + " " + error.getError())
                .collect(Collectors.toList()));
        // thing still binds to its local variable even though its declared type is invalid.
        assertTrue(bindings.found.containsAll(List.of("count -> LOCAL of Broken at 2", "thing -> LOCAL of Broken at 3")));
    }

    @Test
    void genericTypesOfARecompiledClassSeeItsNewMembers() {
        // The first compile knows Item with only first(). The second recompiles Item with only
        // second(), so an error on items[0].second() would mean List<Item> still saw the old
        // members.
        compile(null, "public class Item { void first() { } }", "public class Box { void run(List<Item> items) { items[0].first(); } }");
        List<CodeUnit> units = compile(null, "public class Item { void second() { } }",
                "public class Box { void run(List<Item> items) { items[0].second(); } }");

        // Index 1 is Box, the unit whose method call depends on the recompiled Item.
        assertEquals(List.of(), units.get(1).getErrors().stream().map(CompilationException::getError)
                .collect(Collectors.toList()));
    }

    /**
     * Walks the unit's tree with a fresh scope. Returning true for UserClass enters the class so
     * that each of its Method nodes reaches the action at its end.
     */
    private static void forEachMethod(CodeUnit unit, Consumer<Method> action) {
        unit.getNode().traverse(new AstVisitor<AdditionalPassScope>() {
            @Override
            public boolean visit(UserClass node, AdditionalPassScope scope) {
                return true;
            }

            @Override
            public void visitEnd(Method node, AdditionalPassScope scope) {
                action.accept(node);
            }
        }, new AdditionalPassScope());
    }

    @Test
    void reportsTestClassesAndMethods() {
        // Only works has @IsTest, so it alone should be collected, while the class itself also
        // carries the test modifier.
        CodeUnit unit = compile(null, "@IsTest private class ThingTest {\n"
                + "    @IsTest static void works() { }\n"
                + "    static void helps() { }\n"
                + "}").get(0);
        List<String> tests = new ArrayList<>();
        forEachMethod(unit, method -> {
            if (method.getMethodInfo().getModifiers().isTest()) {
                tests.add(method.getMethodInfo().getName());
            }
        });

        assertTrue(((UserClass) unit.getNode()).getModifiers().getModifiers().isTest());
        assertEquals(List.of("works"), tests);
    }

    @Test
    void printsAMethodBackAsSource() {
        CodeUnit unit = compile(null, "public class Printed {\n"
                + "    void run(Integer a) {\n"
                + "        Integer b = a + 1;\n"
                + "        if (b > 2) { b += a; }\n"
                + "        run(b);\n"
                + "        return;\n"
                + "    }\n"
                + "}").get(0);
        // PrintVisitor pushes printed text onto this stack; after the walk exactly one string, the
        // whole body, must remain.
        StackScope<String> printed = new StackScope<>();
        forEachMethod(unit, method -> method.traverse(PrintVisitor.get(), printed));

        // The printed form expands b += a to b = b + a and puts run(b); directly after the if
        // block's closing brace.
        assertEquals("{\nInteger b = a + 1;\nif (b > 2) {\nb = b + a;\n}run(b);\nreturn;\n}", printed.pop());
        assertTrue(printed.isEmpty());
    }

    @Test
    void checksTheIconNameOfAnInvocableMethod() {
        CodeUnit unit = compile(null, "public class Flows {\n"
                + "    @InvocableMethod(iconName='bad format') public static void bad() { }\n"
                + "    @InvocableMethod(iconName='slds:standard:account') public static void good() { }\n"
                + "}").get(0);

        assertEquals(List.of("2:22 Invalid format for property iconName of annotation InvocableMethod"),
                unit.getErrors().stream()
                .map(error -> error.getLoc().getLine() + ":" + error.getLoc().getColumn() + " " + error.getError())
                .collect(Collectors.toList()));
    }
}
